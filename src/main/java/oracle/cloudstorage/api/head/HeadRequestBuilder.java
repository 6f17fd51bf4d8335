/*
 * Builds a head on an object with Method.head; the stages that name the object and send the
 * request come from ObjectRequestBuilder.
 */
package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.ObjectRequestBuilder;

public class HeadRequestBuilder extends ObjectRequestBuilder<IHeadRequestBuilder, IHeadObjectReply>
    implements IHeadRequestBuilder, IHeadRequestBuilder.RetryStrategy {

    public HeadRequestBuilder(final Map headers) {
        super(headers, Method.head);
    }

    @Override
    public IHeadRequestBuilder.RetryStrategy root(final ISession session, final IHeadRequestProcessor processor) {
        // Binds the session and the given processor so the later send stage can reach them.
        root(session, processor, this);
        return this;
    }

}
