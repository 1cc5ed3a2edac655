/*
 * Puts a request id supplied by the caller into the logging MDC. When a trace span is active, it
 * also puts the id into the trace baggage so that it can travel to other services. A null id is
 * ignored. init warns at startup if requestId is not a configured Sleuth baggage key.
 */
package ch.sbb.tms.mico.logging;

import brave.Span;
import brave.Tracer;
import brave.propagation.ExtraFieldPropagation;

import java.util.UUID;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.autoconfig.SleuthProperties;
import org.springframework.stereotype.Component;

@Component
public class RequestIdPropagator {

    private static final Logger log = LoggerFactory.getLogger(RequestIdPropagator.class);

    private static final String REQUEST_ID = "requestId";

    @Autowired
    private Tracer tracer;

    @Autowired
    private SleuthProperties properties;

    @PostConstruct
    public void init() {
        if (!properties.getBaggageKeys().contains(REQUEST_ID)) {
            log.warn(
                    "Request-ID ist nicht als Sleuth Baggage Item konfiguriert und wird nicht an andere Services weitergegeben");
        }
    }

    public void propagate(UUID requestId) {
        if (requestId != null) {
            registerInContexts(requestId);
        }
    }

    private void registerInContexts(UUID requestId) {
        Span span = tracer.currentSpan();
        // Without an active span there is no trace context to carry the baggage, so only the MDC
        // gets the id.
        if (span != null) {
            ExtraFieldPropagation.set(REQUEST_ID, requestId.toString());
        }
        MDC.put(REQUEST_ID, requestId.toString());
    }
}
