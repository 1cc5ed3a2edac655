/*
 * Actuator health check that reports object storage as up when the configured bucket exists.
 * Otherwise it reports a custom DEPENDENCY_UNAVAILABLE status with a remark naming the bucket and
 * endpoint.
 */
package ch.sbb.tms.mico.storage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Component;

@Component
class ObsHealthIndicator extends AbstractHealthIndicator {

    private static final Logger log = LoggerFactory.getLogger(ObsHealthIndicator.class);

    @Autowired
    private ObsClientAccess obsClient;

    @Autowired
    private ObsConfiguration config;

    ObsHealthIndicator() {
        // AbstractHealthIndicator logs this message if doHealthCheck throws.
        super("Object Storage Service health check failed");

    }

    @Override
    protected void doHealthCheck(Health.Builder builder) {
        try {
            boolean bucketExists = obsClient.doesBucketExistV2(config.getBucketName());
            if (bucketExists) {
                builder.up().build();
            } else {
                builder.status(new Status("DEPENDENCY_UNAVAILABLE"))
                        .withDetail("remark", String.format("Bucket %s does not exist on %s", config.getBucketName(), config.getServiceEndpoint()))
                        .build();
            }

        } catch (Exception e) {
            // Any exception, including a connection failure, becomes the same custom status with
            // the exception attached, so it is not left to the superclass.
            builder.status(new Status("DEPENDENCY_UNAVAILABLE"))
                    .withDetail("remark", String.format("Exception while looking up bucket %s on %s", config.getBucketName(), config.getServiceEndpoint()))
                    .withException(e)
                    .build();
        }
    }
}
