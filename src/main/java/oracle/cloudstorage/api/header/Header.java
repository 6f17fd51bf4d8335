/*
 * Immutable name and value pairs. The constants fix the header names the library sends or reads,
 * and most carry a null value until one is provided. provide(value) returns a new pair with the
 * same name, and the static provide builds a pair for any name.
 */
package oracle.cloudstorage.api.header;

/**
 * A header name with a value. The constants carry the names this library uses; provide gives a
 * copy with a value.
 */
public final class Header {

    public static final Header accept = new Header("Accept", null);
    public static final Header contentType = new Header("Content-Type", null);
    public static final Header contentLength = new Header("Content-Length", null);
    /**
     * The only constant with a default value, so provide() on it yields Expect: 100-continue.
     */
    public static final Header expect = new Header("Expect", "100-continue");
    public static final Header eTag = new Header("ETag", null);
    public static final Header lastModified = new Header("Last-Modified", null);
    public static final Header digest = new Header("X-Object-Meta-Digest", null);
    public static final Header xLastModifiedTimestamp = new Header("X-Last-Modified-Timestamp", null);
    public static final Header storageUrl = new Header("X-Storage-Url", null);
    public static final Header storageToken = new Header("X-Auth-Token", null);
    public static final Header storageUser = new Header("X-Storage-User", null);
    public static final Header storagePass = new Header("X-Storage-Pass", null);
    public static final Header basicAuthHeader = new Header("Authorization", null);
    public static final Header copyFrom = new Header("X-Copy-From", null);
    public static final Header userAgent = new Header("User-Agent", null);

    public final String key;

    public final String value;

    private Header(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * @return this header with the given value
     */
    public Header provide(final String value) {
        // A new instance, so the shared constant keeps its own value.
        return new Header(key, value);
    }

    /**
     * @return this header with its default value
     */
    public Header provide() {
        // Returning the constant itself is enough because a Header cannot change.
        return this;
    }

    public static Header provide(final String key, final String value) {
        // Neither the name nor the value is checked.
        return new Header(key, value);
    }

}
