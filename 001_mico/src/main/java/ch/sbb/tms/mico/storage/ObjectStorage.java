/*
 * Wraps the bucket client with key construction, timing logs and error translation. Keys are built
 * from variadic parts as prefix, delimiter, then the parts joined by the delimiter. put, get and
 * list all use this same scheme, so stored objects can be found again. Client failures are
 * rethrown as StorageException, except that a 404 on read becomes an empty Optional.
 */
package ch.sbb.tms.mico.storage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
@Import({ObsConfiguration.class, ObsClient.class, ObsHealthIndicator.class})
public class ObjectStorage {

    private static final Logger log = LoggerFactory.getLogger(ObjectStorage.class);

    private ObsConfiguration config;
    private ObsClientAccess obsClientAccess;

    @Autowired
    public ObjectStorage(ObsConfiguration config, ObsClientAccess obsClientAccess) {
        this.config = config;
        this.obsClientAccess = obsClientAccess;
    }

    // The metadata map becomes the stored object's user metadata, and the content is streamed from
    // the in-memory byte array.
    public void put(ObsObject object, String... key) {
        Stopwatch stopWatch = Stopwatch.createStarted();
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setUserMetadata(object.getMetadata());
        String keyString = createKey(key);
        try {
            obsClientAccess.putObject(config.getBucketName(), keyString, new ByteArrayInputStream(object.getContent()), objectMetadata);
            // stop() returns the stopwatch, and its toString prints the elapsed time in readable
            // units, for example "12.34 ms".
            log.info("Stored {} for key {} in {} to OBS Storage", FileUtils.byteCountToDisplaySize(object.getContent().length), keyString,
                    stopWatch.stop().toString());

        } catch (AmazonClientException e) {
            throw new StorageException(e);
        }
    }

    public Optional<ObsObject> get(String... key) {
        return getObject(createKey(key));
    }

    // @SneakyThrows covers the checked IOException raised while the content stream is copied.
    @SneakyThrows
    private Optional<ObsObject> getObject(String key) {
        try {
            Stopwatch stopWatch = Stopwatch.createStarted();
            S3Object object = obsClientAccess.getObject(config.getBucketName(), key);
            Map<String, String> userMetadata = object.getObjectMetadata().getUserMetadata();
            // The whole body is read into memory, so a large object costs its full size on the
            // heap.
            byte[] content = StreamUtils.copyToByteArray(object.getObjectContent());
            log.info("Loaded {} for key {} in {} from OBS Storage", FileUtils.byteCountToDisplaySize(content.length), key,
                    stopWatch.stop().toString());
            return Optional.of(new ObsObject(userMetadata, content));
        } catch (AmazonS3Exception e) {
            // Only a 404 means the key is absent; any other S3 error status is treated as a
            // failure.
            if (e.getStatusCode() == HttpStatus.NOT_FOUND.value()) {
                return Optional.empty();
            }
            throw new StorageException(e);
        } catch (AmazonClientException e) {
            throw new StorageException(e);
        }
    }

    // Lists every key under the built prefix, then loads each object with its own get request, so
    // n keys cost at least n+1 requests. The listing comes back in pages, and the loop keeps
    // fetching the next batch while the current page reports that it is truncated.
    public List<ObsObject> list(String... key) {
        try {
            Stopwatch stopWatch = Stopwatch.createStarted();
            List<ObsObject> result = new ArrayList<>();
            ObjectListing objectListing = obsClientAccess.listObjects(config.getBucketName(), createKey(key));
            boolean truncated;
            do {
                for (S3ObjectSummary s3ObjectSummary : objectListing.getObjectSummaries()) {
                    // A key that disappears between listing and reading yields an empty Optional
                    // and is skipped instead of failing the whole list.
                    getObject(s3ObjectSummary.getKey()).ifPresent(result::add);
                }
                truncated = objectListing.isTruncated();
                if (truncated) {
                    objectListing = obsClientAccess.listNextBatchOfObjects(objectListing);
                }
            } while (truncated);
            log.info("Listed {} entries in {} from OBS Storage", result.size(), stopWatch.stop().toString());
            return result;
        } catch (AmazonClientException e) {
            throw new StorageException(e);
        }
    }

    // For example, prefix "app" and delimiter "/" with parts ("a","b") give "app/a/b". With no
    // parts, String.join yields an empty string, giving "app/", which lists everything under the
    // prefix.
    private String createKey(String[] key) {
        return config.getPrefix() + config.getDelimiter() + String.join(config.getDelimiter(), key);
    }
}
