package oracle.cloud.storage;

import java.io.InputStream;
import java.util.Map;

import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.StorageInputStream;

/**
 * Stores and retrieves objects in containers of the storage service.
 */
public interface CloudStorage {

    /**
     * @param metadata custom metadata, by name without the "X-Object-Meta-" prefix
     */
    Key storeObject(String container, String key, String contentType, Map<String, String> metadata, InputStream in);

    StorageInputStream retrieveObject(String container, String key);

    Key describeObject(String container, String key);

    /**
     * Sets one custom metadata value, keeping the others.
     */
    void updateObjectMetadata(String container, String key, String name, String value);

}
