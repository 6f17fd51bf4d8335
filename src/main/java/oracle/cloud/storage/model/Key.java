/*
 * Describes a stored object and can be built only through create. Its metadata is copied into a
 * TreeMap ordered by String.CASE_INSENSITIVE_ORDER. As a result, getMetadataValue("color") finds a
 * value stored as "Color", and getMetadata exposes the entries read-only, sorted by name
 * regardless of case.
 */
package oracle.cloud.storage.model;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * A stored object as the service describes it.
 */
public final class Key {

    private final String key;
    private final String contentType;
    private final Date lastModified;
    /**
     * Zero when describeObject got no Content-Length.
     */
    private final long size;
    private final String eTag;
    /**
     * Names that differ only in case collapse into one entry, and the value copied last wins.
     */
    private final Map<String, String> metadata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private Key(final String key, final String contentType, final Date lastModified, final long size, final String eTag,
        final Map<String, String> metadata) {
        this.key = key;
        this.contentType = contentType;
        this.lastModified = lastModified;
        this.size = size;
        this.eTag = eTag;
        // A null metadata map makes putAll throw NullPointerException.
        this.metadata.putAll(metadata);
    }

    public static Key create(final String key, final String contentType, final Date lastModified, final long size,
        final String eTag, final Map<String, String> metadata) {
        return new Key(key, contentType, lastModified, size, eTag, metadata);
    }

    public String getKey() {
        return key;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public String getETag() {
        return eTag;
    }

    /**
     * @return the custom metadata, by name regardless of case
     */
    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * @return the custom metadata value of the name, regardless of case, or null
     */
    public String getMetadataValue(final String name) {
        return metadata.get(name);
    }

}
