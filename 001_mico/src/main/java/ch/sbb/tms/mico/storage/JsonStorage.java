/*
 * Stores and loads Java objects as JSON in object storage. Each value is serialized with Jackson
 * into the content of an ObsObject, optionally with string metadata, and handed to ObjectStorage
 * under a key built from the given parts. Reads fetch the object back and deserialize it into the
 * requested class, and a missing key comes back as an empty Optional.
 */
package ch.sbb.tms.mico.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@Component
@Import(ObjectStorage.class)
public class JsonStorage {

    private static final Logger log = LoggerFactory.getLogger(JsonStorage.class);

    @Autowired
    private ObjectMapper objectMapper;
    private ObjectStorage objectStorage;

    @Autowired
    public JsonStorage(ObjectStorage objectStorage) {
        this.objectStorage = objectStorage;
    }

    public <T> void store(T t, String... key) {
        store(t, Collections.emptyMap(), key);
    }

    @SneakyThrows
    public <T> void store(T t, Map<String, String> metadata, String... key) {
        ObsObject.ObsObjectBuilder builder = ObsObject.builder().metadata(metadata).content(objectMapper.writeValueAsBytes(t));
        objectStorage.put(builder.build(), key);
    }

    public <T> Optional<T> read(Class<T> type, String... key) {
        return objectStorage.get(key).map(obsObject -> parse(type, obsObject.getContent()));
    }

    public <T> Optional<Pair<T, Map<String, String>>> readWithMetadata(Class<T> type, String... key) {
        return objectStorage.get(key).map(obsObject -> Pair.of(parse(type, obsObject.getContent()), obsObject.getMetadata()));
    }

    /**
     * Every object whose key starts with the joined key parts is deserialized into the same type,
     * and the metadata of those objects is dropped.
     */
    public <T> List<T> list(Class<T> type, String... key) {
        return objectStorage.list(key).stream().map(ObsObject::getContent).map(bytes -> parse(type, bytes)).collect(Collectors.toList());
    }

    @SneakyThrows
    private <T> T parse(Class<T> type, byte[] content) {
        return objectMapper.readerFor(type).readValue(content);
    }
}
