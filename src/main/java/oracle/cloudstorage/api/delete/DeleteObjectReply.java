/*
 * Wraps a delete response; all its behaviour comes from Reply, and the type only marks it as a
 * delete reply.
 */
package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.request.processor.IResponse;

public class DeleteObjectReply extends Reply implements IDeleteObjectReply {

    public DeleteObjectReply(final IResponse response, final Context context) {
        super(response, context);
    }

}
