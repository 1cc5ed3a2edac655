/*
 * Tests RestConfig's RestTemplate against a JDK HttpsServer on a random localhost port. The server
 * serves /ping with a freshly generated self-signed key. Each test builds its own Spring context,
 * with or without ignoreSslVerification=true. One test checks that the call succeeds and carries
 * the caller's trace id in X-B3-TraceId; the other checks that the certificate is refused. Both
 * tests share the server and the last received trace id as static state.
 */
package ch.sbb.tms.mico.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import brave.Span;
import brave.Tracer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * RestConfig's RestTemplate against an HTTPS server on localhost with a self-signed certificate.
 */
public class RestConfigTest {

    private static HttpsServer server;
    private static String url;
    /**
     * The server's handler thread sets this value and the test thread reads it, hence an
     * AtomicReference.
     */
    private static final AtomicReference<String> receivedTraceId = new AtomicReference<>();

    @Configuration
    @EnableAutoConfiguration
    @Import(RestConfig.class)
    static class Client {
    }

    @BeforeClass
    public static void startHttpsServer() throws Exception {
        File keystore = new File(Files.createTempDirectory("https").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // keytool runs as a separate process; a non-zero exit code means no keystore was written,
        // so setup stops here.
        assertThat(keytool.waitFor()).isZero();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the JSSE defaults in place, because
        // the server only needs its own key.
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the OS pick a free port and backlog 0 uses the system default; the real port
        // is read after start to build the URL.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ping", exchange -> {
            receivedTraceId.set(exchange.getRequestHeaders().getFirst("X-B3-TraceId"));
            byte[] body = "pong".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response for the client.
            exchange.close();
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/ping";
    }

    @AfterClass
    public static void stopHttpsServer() {
        server.stop(0);
    }

    @Test
    public void ignoringSslVerificationReachesTheServerInsideTheCurrentSpan() {
        try (ConfigurableApplicationContext context = start("ignoreSslVerification=true")) {
            Tracer tracer = context.getBean(Tracer.class);
            Span span = tracer.nextSpan().name("caller").start();
            try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
                assertThat(context.getBean(RestTemplate.class).getForObject(url, String.class)).isEqualTo("pong");
            } finally {
                span.finish();
            }
            // The trace id is compared after the span has finished, which shows the header was
            // sent while the span was in scope.
            assertThat(receivedTraceId.get()).isEqualTo(span.context().traceIdString());
        }
    }

    @Test
    public void untrustedCertificateIsRefusedByDefault() {
        try (ConfigurableApplicationContext context = start()) {
            RestTemplate restTemplate = context.getBean(RestTemplate.class);
            assertThatThrownBy(() -> restTemplate.getForObject(url, String.class)).isInstanceOf(ResourceAccessException.class)
                    .hasMessageContaining("PKIX");
        }
    }

    /**
     * Each call starts an independent non-web context, so one test's properties cannot leak into
     * the other.
     */
    private static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(Client.class).web(WebApplicationType.NONE).properties(properties).run();
    }
}
