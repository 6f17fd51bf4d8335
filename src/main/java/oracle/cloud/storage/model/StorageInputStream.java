/*
 * Pairs an object's data with its custom metadata and, optionally, the reply it was read from.
 * close closes the wrapped stream first and then, in a finally block, the reply. The reply is
 * therefore released even when closing the stream throws. With the two-argument constructor the
 * reply is null and there is nothing extra to close.
 */
package oracle.cloud.storage.model;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An object's data with its custom metadata. Closing it closes the reply it came from.
 */
public class StorageInputStream extends FilterInputStream {

    private final Map<String, String> customMetadata;

    private final Closeable reply;

    public StorageInputStream(final InputStream in, final Map<String, String> customMetadata) {
        this(in, customMetadata, null);
    }

    public StorageInputStream(final InputStream in, final Map<String, String> customMetadata, final Closeable reply) {
        super(in);
        this.customMetadata = customMetadata;
        this.reply = reply;
    }

    public Map<String, String> getCustomMetadata() {
        return customMetadata;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            if (reply != null) {
                reply.close();
            }
        }
    }

}
