/*
 * Binds properties under the auth prefix into permitAll, a list of entries that each pair an HTTP
 * method with a path pattern.
 */
package ch.sbb.tms.mico.config.auth;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "auth")
@Data
@NoArgsConstructor
class AuthConfiguration {
    
    /**
     * Starts empty, so if no auth.permitAll entries are configured the list is empty rather than
     * null.
     */
    private List<AntMatcher> permitAll = new ArrayList<>();
    
    @Data
    @NoArgsConstructor
    static class AntMatcher{
        String method;
        String pattern;
    }
}
