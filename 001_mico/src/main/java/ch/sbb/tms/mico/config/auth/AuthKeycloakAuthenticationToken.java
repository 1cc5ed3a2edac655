/*
 * Exposes the current request's principal, cast to a Keycloak token, as a request-scoped bean, and
 * reads the preferred username from such a token.
 */
package ch.sbb.tms.mico.config.auth;

import javax.servlet.http.HttpServletRequest;

import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AuthKeycloakAuthenticationToken {

    @Bean
    // This is needed, because @Scope('request') is not accessible as singleton
    @Scope(scopeName = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public KeycloakAuthenticationToken get() {
        // Reads the request bound to the current thread. Outside a request,
        // currentRequestAttributes throws IllegalStateException.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes()).getRequest();
        return (KeycloakAuthenticationToken) request.getUserPrincipal();
    }

    public static String getUserId(KeycloakAuthenticationToken principal) {
        // A null principal, as on an unauthenticated request, yields a null user id instead of an
        // exception.
        if (principal == null) {
            return null;
        }
        return principal.getAccount().getKeycloakSecurityContext().getToken().getPreferredUsername();
    }
}
