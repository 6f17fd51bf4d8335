/*
 * Wraps a head response; all its behaviour comes from Reply, and the type only marks it as a head
 * reply.
 */
package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.request.processor.IResponse;

public class HeadObjectReply extends Reply implements IHeadObjectReply {

    public HeadObjectReply(final IResponse response, final Context context) {
        super(response, context);
    }

}
