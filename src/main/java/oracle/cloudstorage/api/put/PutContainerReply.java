/*
 * The reply to a container put, with nothing beyond the headers, status, message and context that
 * the base Reply keeps.
 */
package oracle.cloudstorage.api.put;

import java.util.List;
import java.util.Map;

import oracle.cloudstorage.api.Reply;

public class PutContainerReply extends Reply implements IPutContainerReply {

    public PutContainerReply(final Map<String, List<Object>> headers, final int statusCode, final String message,
        final Context context) {
        super(headers, statusCode, message, context);
    }

}
