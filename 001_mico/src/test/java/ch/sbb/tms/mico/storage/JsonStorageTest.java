/*
 * Tests JsonStorage, ObsClient and ObsHealthIndicator against the S3-compatible bucket tms-test,
 * configured only through the obs.* test properties with prefix "it" and a 3-day expiration. Each
 * test instance keys its objects and lifecycle prefix by a random UUID, so runs do not see each
 * other's data. Raw bucket contents are checked through the AmazonS3 client read from ObsClient's
 * private spi field.
 */
package ch.sbb.tms.mico.storage;

import static org.assertj.core.api.Assertions.assertThat;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * JsonStorage as a Spring context wires it (ObsClient as the ObsClientAccess), against the
 * S3-compatible server that .ci/run starts (S3Mock with bucket tms-test on port 9090).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = { JsonStorage.class, JacksonAutoConfiguration.class, ConfigurationPropertiesAutoConfiguration.class },
        webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = { "obs.service-endpoint=${S3_ENDPOINT:http://127.0.0.1:9090}", "obs.service-protocol=HTTP",
                "obs.signing-region=us-east-1", "obs.path-style-access-enabled=true", "obs.access-key=test",
                "obs.secret-key=test", "obs.bucket-name=tms-test", "obs.prefix=it", "obs.delimiter=/",
                "obs.expiration-in-days=3" })
public class JsonStorageTest {

    // JUnit creates a new test instance per method, so each test gets a new UUID.
    private final String run = UUID.randomUUID().toString();

    @Autowired
    private JsonStorage storage;

    @Autowired
    private ObsClientAccess obsClient;

    @Autowired
    private ObsConfiguration config;

    @Autowired
    private ObsHealthIndicator health;

    // The public no-argument constructor and public fields let Jackson read stored JSON back; the
    // test expects label before hash in the stored form.
    public static class Plan {
        public String label;
        public int hash;

        public Plan() {
        }

        Plan(String label, int hash) {
            this.label = label;
            this.hash = hash;
        }
    }

    @Test
    public void storedObjectsAreReadBackWithTheirMetadataAndListedByKeyPrefix() {
        storage.store(new Plan("a", 1), Collections.singletonMap("owner", "it"), run, "a");
        storage.store(new Plan("b", 2), run, "b");

        // The key is the configured prefix followed by the path parts, joined with the delimiter:
        // "it/<run>/a".
        assertThat(spi().getObjectAsString("tms-test", "it/" + run + "/a")).isEqualTo("{\"label\":\"a\",\"hash\":1}");
        assertThat(storage.read(Plan.class, run, "b")).hasValueSatisfying(p -> assertThat(p.label).isEqualTo("b"));
        assertThat(storage.readWithMetadata(Plan.class, run, "a")).hasValueSatisfying(p -> {
            assertThat(p.getLeft().hash).isEqualTo(1);
            assertThat(p.getRight()).containsEntry("owner", "it");
        });
        assertThat(storage.list(Plan.class, run)).extracting(p -> p.label).containsExactlyInAnyOrder("a", "b");
        // A key with no object gives an empty Optional rather than an exception.
        assertThat(storage.read(Plan.class, run, "missing")).isEmpty();
    }

    @Test
    public void eachPrefixKeepsOneExpirationRuleThatFollowsItsSetting() {
        ObsConfiguration other = new ObsConfiguration();
        // Copies endpoint, credentials and bucket from the context's configuration, so only the
        // prefix and the expiration differ.
        BeanUtils.copyProperties(config, other);
        other.setPrefix("lc-" + run);
        other.setExpirationInDays(5);
        new ObsClient(other);
        // Creating the client a second time must not add another rule for the same prefix, so
        // exactly one rule is expected.
        new ObsClient(other);
        assertThat(rules("lc-" + run)).extracting(Rule::getStatus, Rule::getExpirationInDays)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("Enabled", 5));
        // The context's own rule for prefix "it" is kept beside it.
        assertThat(rules("it")).extracting(Rule::getExpirationInDays).containsExactly(3);

        other.setExpirationInDays(7);
        new ObsClient(other);
        assertThat(rules("lc-" + run)).extracting(Rule::getExpirationInDays).containsExactly(7);

        // An expiration of 0 keeps the rule but switches it to Disabled.
        other.setExpirationInDays(0);
        new ObsClient(other);
        assertThat(rules("lc-" + run)).extracting(Rule::getStatus).containsExactly("Disabled");
    }

    @Test
    public void healthIsUpOnlyWhileTheBucketExists() {
        assertThat(health.health().getStatus().getCode()).isEqualTo("UP");
        // config is the context's shared bean, so the finally block restores the bucket name for
        // the other tests.
        config.setBucketName("missing-" + run);
        try {
            assertThat(health.health().getStatus().getCode()).isEqualTo("DEPENDENCY_UNAVAILABLE");
        } finally {
            config.setBucketName("tms-test");
        }
    }

    private List<Rule> rules(String prefix) {
        BucketLifecycleConfiguration lifecycle = spi().getBucketLifecycleConfiguration("tms-test");
        // Rules are matched by their id, which is built from the prefix.
        return lifecycle.getRules().stream()
                .filter(r -> r.getId().equals("Expiration Rule for Prefix: " + prefix))
                .collect(Collectors.toList());
    }

    private AmazonS3 spi() {
        // The field is read by name, so renaming spi in ObsClient breaks these checks.
        return (AmazonS3) ReflectionTestUtils.getField(obsClient, "spi");
    }
}
