/*
 * Builds the S3-compatible client from ObsConfiguration, checks that the bucket exists, and keeps
 * a per-prefix expiration lifecycle rule on the bucket in line with the configured days. After
 * that it forwards the ObsClientAccess calls to the client unchanged. The constructor does all of
 * this eagerly, so a missing bucket throws during construction. The rule is found by an id derived
 * from the prefix, and other rules on the bucket are kept whenever it is rewritten.
 */
package ch.sbb.tms.mico.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.util.Assert;

/**
 * Registered only when no bean named "obsClientAccess" exists, so a bean of that name can replace
 * this client.
 */
@ConditionalOnMissingBean(name = "obsClientAccess")
public class ObsClient implements ObsClientAccess {

    private static final Logger log = LoggerFactory.getLogger(ObsClient.class);

    private ObsConfiguration config;
    private AmazonS3 spi;

    public ObsClient(ObsConfiguration config) {
        this.config = config;
        init();
    }

    public ObsClient init() {
        // Protocol.valueOf needs the enum constant's name, such as "HTTPS" or "HTTP"; any other
        // spelling throws IllegalArgumentException.
        spi = AmazonS3ClientBuilder
                .standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey())))
                .withEndpointConfiguration(
                        new AwsClientBuilder.EndpointConfiguration(config.getServiceEndpoint(), config.getSigningRegion()))
                .withClientConfiguration(new ClientConfiguration().withProtocol(Protocol.valueOf(config.getServiceProtocol())))
                .withPathStyleAccessEnabled(config.getPathStyleAccessEnabled())
                .build();

        // Throws IllegalArgumentException with this message when the bucket is absent, which stops
        // init before any lifecycle change.
        Assert.isTrue(spi.doesBucketExistV2(config.getBucketName()),
                String.format("Bucket %s does not exist on %s", config.getBucketName(), config.getServiceEndpoint()));
        updateExpirationRule();
        return this;
    }

    private void updateExpirationRule() {

        // Null is possible here when the bucket has no lifecycle configuration, which is why the
        // lookup below wraps it in an Optional.
        BucketLifecycleConfiguration lifecycleConfiguration = spi.getBucketLifecycleConfiguration(config.getBucketName());
        String ruleId = "Expiration Rule for Prefix: " + config.getPrefix();

        Optional<Rule> existing = Optional.ofNullable(lifecycleConfiguration)
                .flatMap((lc) -> lc.getRules().stream().filter(r -> r.getId().equals(ruleId)).findAny());

        // Zero or negative days switch expiration off; the rule is then stored as disabled instead
        // of being removed.
        boolean enabled = config.getExpirationInDays() > 0;
        if (isConfigChangeNeeded(existing, enabled)) {
            // Only the rule with this id is replaced, and every other rule is copied into the new
            // configuration.
            List<Rule> rules = getOtherRules(lifecycleConfiguration, ruleId);
            rules.add(createExpirationRule(ruleId, enabled));

            lifecycleConfiguration = new BucketLifecycleConfiguration().withRules(rules);
            log.info("Change OBS LifecycleConfiguration. Prefix: {}, ExpirationInDays: {}", config.getPrefix(), config.getExpirationInDays());
            spi.setBucketLifecycleConfiguration(config.getBucketName(), lifecycleConfiguration);
        }
    }

    /**
     * True when the rule is missing, when its enabled state differs from the config, or when it is
     * enabled with a different day count. For example, an existing enabled 30-day rule gives false
     * for config 30, true for config 7, and true for config 0 through the toggle check. A disabled
     * rule's day count is never compared.
     */
    private boolean isConfigChangeNeeded(Optional<Rule> existing, boolean enabled) {
        // no such rule existing
        return !existing.isPresent()
                // toggle enable/disable
                || existing.get().getStatus().equals(BucketLifecycleConfiguration.ENABLED) != enabled
                // change expiration config
                || existing.get().getStatus().equals(BucketLifecycleConfiguration.ENABLED)
                        && existing.get().getExpirationInDays() != config.getExpirationInDays();
    }

    private Rule createExpirationRule(String ruleId, boolean enabled) {
        // The rule prefix ends with the delimiter, so it matches keys from
        // ObjectStorage.createKey; prefix "app" with "/" gives "app/".
        String prefix = config.getPrefix() + config.getDelimiter();
        if (enabled) {
            return new BucketLifecycleConfiguration.Rule()
                    .withPrefix(prefix)
                    .withExpirationInDays(config.getExpirationInDays())
                    .withStatus(BucketLifecycleConfiguration.ENABLED)
                    .withId(ruleId);
        } else {
            // A disabled rule still carries a one-day expiration, but with status DISABLED it
            // expires nothing.
            return new BucketLifecycleConfiguration.Rule()
                    .withPrefix(prefix)
                    .withExpirationInDays(1)
                    .withStatus(BucketLifecycleConfiguration.DISABLED)
                    .withId(ruleId);
        }
    }

    private List<Rule> getOtherRules(BucketLifecycleConfiguration lifecycleConfiguration, String ruleId) {
        List<BucketLifecycleConfiguration.Rule> rules = new ArrayList<>();
        if (lifecycleConfiguration != null && lifecycleConfiguration.getRules() != null) {
            rules.addAll(lifecycleConfiguration.getRules().stream().filter(r -> !r.getId().equals(ruleId)).collect(Collectors.toList()));
        }
        return rules;
    }

    /**
     * This method and the ones after it pass straight through to the client built in init.
     */
    @Override
    public PutObjectResult putObject(String bucketName, String keyString, ByteArrayInputStream byteArrayInputStream,
            ObjectMetadata objectMetadata) {
        return spi.putObject(bucketName, keyString, byteArrayInputStream, objectMetadata);
    }

    @Override
    public S3Object getObject(String bucketName, String key) {
        return spi.getObject(bucketName, key);
    }

    @Override
    public ObjectListing listObjects(String bucketName, String key) {
        return spi.listObjects(bucketName, key);
    }

    @Override
    public ObjectListing listNextBatchOfObjects(ObjectListing objectListing) {
        return spi.listNextBatchOfObjects(objectListing);
    }

    @Override
    public boolean doesBucketExistV2(String bucketName) {
        return spi.doesBucketExistV2(bucketName);
    }
}
