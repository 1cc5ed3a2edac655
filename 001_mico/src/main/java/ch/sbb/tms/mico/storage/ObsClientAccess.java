/*
 * The narrow set of bucket operations used by ObjectStorage and the health indicator, which lets
 * another bean named "obsClientAccess" take ObsClient's place. Each method mirrors the AmazonS3
 * call of the same name.
 */
package ch.sbb.tms.mico.storage;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;

public interface ObsClientAccess {
    PutObjectResult putObject(String bucketName, String keyString, ByteArrayInputStream byteArrayInputStream, ObjectMetadata objectMetadata);

    S3Object getObject(String bucketName, String key);

    ObjectListing listObjects(String bucketName, String key);

    ObjectListing listNextBatchOfObjects(ObjectListing objectListing);

    boolean doesBucketExistV2(String bucketName);
}
