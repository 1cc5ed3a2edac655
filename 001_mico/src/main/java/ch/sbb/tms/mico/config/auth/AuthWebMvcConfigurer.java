/*
 * Registers AuthHandlerInterceptor with Spring MVC so that its callbacks run around handled
 * requests.
 */
package ch.sbb.tms.mico.config.auth;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Component
public class AuthWebMvcConfigurer implements WebMvcConfigurer {

    @Autowired
    private AuthHandlerInterceptor interceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor applies to every path.
        registry.addInterceptor(interceptor);
    }

}
