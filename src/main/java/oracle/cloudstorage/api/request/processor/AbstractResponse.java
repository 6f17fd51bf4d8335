/*
 * Caches the response body as UTF-8 text on the first read, so getErrorContent and readContent
 * return the same string and the stream is consumed only once.
 */
package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the body as text once, for both the error content and readContent.
 */
public abstract class AbstractResponse implements IResponse {

    private String content = null;

    @Override
    public String getErrorContent() {
        // Below 400 this reads nothing and leaves the body for the caller.
        return getStatus() >= 400 ? readContent() : null;
    }

    @Override
    public synchronized String readContent() {
        // Being synchronized, concurrent callers read the stream once; a null stream caches an
        // empty string.
        if (content == null) {
            final InputStream in = getInputStream();
            try {
                content = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return content;
    }

}
