/*
 * Boots MockMvc with the auth configurer, the interceptor, the token class, the security config
 * and a single /user endpoint. That endpoint echoes the userId found in the SLF4J MDC and in
 * Sleuth baggage. Requests carry a hand-built Keycloak token through Spring Security's test
 * support. One test checks that a request with an Authorization header exposes the preferred
 * username in both places and clears the MDC afterwards; the other checks that a request without
 * the header exposes nothing.
 */
package ch.sbb.tms.mico.config.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import ch.sbb.tms.mico.config.SecurityConfig;

import brave.propagation.ExtraFieldPropagation;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * User tracking of requests that carry a Keycloak principal (no Keycloak server: the token is
 * what the Keycloak adapter would put into the security context).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = AuthHandlerInterceptorTest.Web.class, properties = "spring.sleuth.baggage-keys=userId")
@AutoConfigureMockMvc
public class AuthHandlerInterceptorTest {

    @Configuration
    @EnableAutoConfiguration
    @Import({ AuthWebMvcConfigurer.class, AuthHandlerInterceptor.class, AuthKeycloakAuthenticationToken.class,
            SecurityConfig.class, Web.UserController.class })
    static class Web {

        @RestController
        static class UserController {
            @GetMapping("/user")
            String user() {
                // The two lookups are joined with a bar, so "anna|anna" means the MDC and the
                // baggage both held the username and "null|null" means neither did;
                // ExtraFieldPropagation finds userId because the test properties declare it as a
                // baggage key.
                return MDC.get("userId") + "|" + ExtraFieldPropagation.get("userId");
            }
        }
    }

    @Autowired
    private MockMvc mockMvc;

    @Test
    public void authorizedRequestCarriesThePreferredUsernameInMdcAndBaggage() throws Exception {
        mockMvc.perform(get("/user").header("Authorization", "Bearer token").with(authentication(keycloakToken("anna"))))
                .andExpect(content().string("anna|anna"));
        // This runs on the test thread after the request has completed, so the MDC entry must be
        // removed once handling ends.
        assertThat(MDC.get("userId")).isNull();
    }

    @Test
    public void requestWithoutAuthorizationHeaderIsNotTracked() throws Exception {
        // The token is the same authenticated one as above, so only the missing Authorization
        // header decides that nothing is tracked.
        mockMvc.perform(get("/user").with(authentication(keycloakToken("anna"))))
                .andExpect(content().string("null|null"));
    }

    private static KeycloakAuthenticationToken keycloakToken(String username) {
        AccessToken accessToken = new AccessToken();
        // The principal name and the preferred username are both set to the given username, so the
        // expected bodies hold for either source.
        accessToken.setPreferredUsername(username);
        RefreshableKeycloakSecurityContext context = new RefreshableKeycloakSecurityContext(null, null, "token", accessToken,
                null, null, null);
        return new KeycloakAuthenticationToken(new SimpleKeycloakAccount(new KeycloakPrincipal<>(username, context),
                Collections.emptySet(), context), false);
    }
}
