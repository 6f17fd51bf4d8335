package oracle.cloudstorage.api.request.processor;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A response as received.
 */
public interface IResponse {

    int getStatus();

    Map<String, List<Object>> getHeaders();

    /**
     * @return the body; for a status of 400 and above the error body, which may be null
     */
    InputStream getInputStream();

    /**
     * @return the body of a status of 400 and above, else null
     */
    String getErrorContent();

    /**
     * @return the whole body as text, read once
     */
    String readContent();

    /**
     * @return the hex MD5 of the body sent, or null for a request without one
     */
    Future<String> getFutureMd5();

    void close();

}
