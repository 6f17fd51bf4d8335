/*
 * Builds a delete on an object with Method.delete; the stages that name the object and send the
 * request come from ObjectRequestBuilder.
 */
package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.ObjectRequestBuilder;

public class DeleteRequestBuilder extends ObjectRequestBuilder<IDeleteRequestBuilder, IDeleteObjectReply>
    implements IDeleteRequestBuilder, IDeleteRequestBuilder.RetryStrategy {

    public DeleteRequestBuilder(final Map headers) {
        super(headers, Method.delete);
    }

    @Override
    public IDeleteRequestBuilder.RetryStrategy root(final ISession session, final IDeleteRequestProcessor processor) {
        // Binds the session and processor before returning, so the chained stages can send.
        root(session, processor, this);
        return this;
    }

}
