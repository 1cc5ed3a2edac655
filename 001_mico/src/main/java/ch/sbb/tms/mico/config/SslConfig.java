/*
 * Supplies the sslContext and hostnameVerifier beans that RestConfig uses. When the
 * ignoreSslVerification property is set, the context accepts any server certificate and the
 * verifier accepts any host name. Otherwise the JVM default context and the standard verifier are
 * used.
 */
package ch.sbb.tms.mico.config;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SslConfig {

    @ConditionalOnProperty("ignoreSslVerification")
    @Bean("sslContext")
    public SSLContext sslContextIgnoringSslVerification()
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return new SSLContextBuilder()
                .loadTrustMaterial(null, new TrustAllStrategy())
                .build();
    }

    /**
     * Created only when no SSLContext bean exists yet, so it yields to the property-driven bean
     * above whenever that one is registered.
     */
    @ConditionalOnMissingBean
    @Bean("sslContext")
    public SSLContext sslContext() throws NoSuchAlgorithmException {
        return SSLContext.getDefault();
    }

    @ConditionalOnProperty("ignoreSslVerification")
    @Bean("hostnameVerifier")
    public HostnameVerifier hostnameVerifierIgnoringVerification() {
        return new NoopHostnameVerifier();
    }

    /**
     * Like the default context, this verifier is registered only when no HostnameVerifier bean
     * exists yet.
     */
    @ConditionalOnMissingBean
    @Bean("hostnameVerifier")
    public HostnameVerifier hostnameVerifier() {
        return new DefaultHostnameVerifier();
    }
}
