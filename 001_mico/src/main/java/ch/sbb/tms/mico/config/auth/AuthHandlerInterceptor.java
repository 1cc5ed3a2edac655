/*
 * Runs around each MVC request. When an Authorization header is present, it copies the user id
 * from the request's Keycloak token into the logging MDC and into the current trace's baggage.
 * preHandle always returns true, so it never blocks a request, and it skips OPTIONS requests
 * entirely. afterCompletion removes the MDC entry so that a reused thread does not carry the user
 * id into its next request. init only warns at startup when userId is not a configured Sleuth
 * baggage key, because the value would then not reach other services.
 */
package ch.sbb.tms.mico.config.auth;

import brave.Span;
import brave.Tracer;
import brave.propagation.ExtraFieldPropagation;

import java.util.Enumeration;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.autoconfig.SleuthProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AuthHandlerInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthHandlerInterceptor.class);

    private static final String USER_ID = "userId";

    @Autowired
    private AuthKeycloakAuthenticationToken token;

    @Autowired
    private Tracer tracer;

    @Autowired
    private SleuthProperties properties;

    @PostConstruct
    public void init() {
        if (!properties.getBaggageKeys().contains(USER_ID)) {
            log.warn("User-ID ist nicht als Sleuth Baggage Item konfiguriert und wird nicht an andere Services weitergegeben");
        }
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o)
            throws Exception {
        // Preflight OPTIONS requests return early, so no user id is looked up for them.
        if (httpServletRequest.getMethod().equals(HttpMethod.OPTIONS.name())) {
            return true;
        }
        if (hasAuthHeader(httpServletRequest)) {
            log.info("authenticated access");
            addUserIdToSpan();
        }
        return true;
    }
    
    private void addUserIdToSpan() {
        Span currentSpan = tracer.currentSpan();
        if (currentSpan != null) {
            String userId = AuthKeycloakAuthenticationToken.getUserId(token.get());
            // The id is only set when the baggage does not already carry one, so a value received
            // from an upstream service is kept. Both that case and a null id log the same warning.
            if (userId != null && !baggageContainsUserId()) {
                MDC.put(USER_ID, userId);
                ExtraFieldPropagation.set(USER_ID, userId);
            } else {
                log.warn("No userId set");
            }
        } else {
            log.warn("No span set");
        }
    }

    private boolean baggageContainsUserId() {
        return ExtraFieldPropagation.get(USER_ID) != null;
    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o,
            Exception e) throws Exception {
        MDC.remove(USER_ID);
    }

    private boolean hasAuthHeader(HttpServletRequest httpServletRequest) {
        Enumeration<String> reqHeaders = httpServletRequest.getHeaderNames();
        while (reqHeaders.hasMoreElements()) {
            // Header names are compared in lower case, so the header matches whatever casing the
            // client sent, for example "authorization".
            if (reqHeaders.nextElement().toLowerCase()
                    .equals(HttpHeaders.AUTHORIZATION.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

}
