/*
 * Settings bound from properties under "obs"; Lombok generates the getters and setters that
 * ObsClient and ObjectStorage read.
 */
package ch.sbb.tms.mico.storage;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "obs")
@Data
public class ObsConfiguration {

    private String accessKey;
    private String secretKey;
    private String bucketName;
    private String serviceEndpoint;
    private String serviceProtocol;
    private String signingRegion;
    private String prefix;
    private Boolean pathStyleAccessEnabled;
    private String delimiter;
    /**
     * Days until objects under the prefix expire; zero or less makes ObsClient store the lifecycle
     * rule as disabled.
     */
    private int expirationInDays;
}
