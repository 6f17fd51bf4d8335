package oracle.cloudstorage.api;

import java.io.Closeable;
import java.util.Map;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;

/**
 * The reply to a request. Header names are lowercase.
 */
public interface IReply extends Closeable {

    /**
     * @return the status, or null for a code that Status does not list
     */
    Status getStatus();

    boolean isSuccessful();

    String getMessage();

    String getHeader(Header header);

    Map<String, String> getHeaders();

    /**
     * What a request was about.
     */
    interface Context {
        String getContainerId();

        String getObjectId();
    }

}
