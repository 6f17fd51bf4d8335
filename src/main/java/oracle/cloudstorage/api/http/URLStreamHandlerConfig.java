package oracle.cloudstorage.api.http;

import java.net.URLStreamHandler;

/**
 * The URL stream handlers to open http and https URLs with; null keeps the default handler.
 */
public class URLStreamHandlerConfig {

    private final URLStreamHandler httpURLStreamHandler;

    private final URLStreamHandler httpsURLStreamHandler;

    public URLStreamHandlerConfig(final URLStreamHandler httpURLStreamHandler,
        final URLStreamHandler httpsURLStreamHandler) {
        this.httpURLStreamHandler = httpURLStreamHandler;
        this.httpsURLStreamHandler = httpsURLStreamHandler;
    }

    public URLStreamHandler getHttpURLStreamHandler() {
        return httpURLStreamHandler;
    }

    public URLStreamHandler getHttpsURLStreamHandler() {
        return httpsURLStreamHandler;
    }

}
