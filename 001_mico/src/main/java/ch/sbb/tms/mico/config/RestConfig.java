/*
 * Builds the shared RestTemplate. It uses an Apache HttpClient with the SSL context and hostname
 * verifier beans from SslConfig, fixed connect and read timeouts, and a first interceptor that
 * puts the caller's current tracing span in scope while each request executes.
 */
package ch.sbb.tms.mico.config;

import brave.Span;
import brave.Tracer;

import java.io.IOException;
import java.time.Duration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@Import(SslConfig.class)
public class RestConfig {

    @Bean
    public RestTemplate restTemplate(final RestTemplateBuilder builder,
            final SSLContext sslContext,
            final HostnameVerifier hostnameVerifier,
            final Tracer tracer) {
        final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                sslContext, hostnameVerifier);
        final CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLSocketFactory(sslSocketFactory)
                .build();
        final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        // The supplier passed to the builder returns this prebuilt factory, so the template sends
        // its requests through this HttpClient and its SSL settings rather than through a factory
        // chosen by the builder.
        requestFactory.setHttpClient(httpClient);
        final RestTemplate result = builder.setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofMinutes(5))
                .requestFactory(() -> requestFactory)
                .build();
        // Inserted at index 0, so the span is in scope before any interceptor that the builder
        // registered runs.
        result.getInterceptors().add(0, spanWrapper(tracer));
        return result;
    }

    private ClientHttpRequestInterceptor spanWrapper(final Tracer tracer) {
        return new ClientHttpRequestInterceptor() {

            @Override
            public ClientHttpResponse intercept(final HttpRequest request,
                    final byte[] body,
                    final ClientHttpRequestExecution execution)
                    throws IOException {
                // currentSpan is null when no trace is active, and withSpanInScope(null) then
                // clears the current span for the call. The try-with-resources restores the
                // previous scope after execute returns or throws.
                final Span span = tracer.currentSpan();
                try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
                    return execution.execute(request, body);
                }
            }
        };
    }
}
