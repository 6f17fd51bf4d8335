/*
 * Builds a get on an object with Method.get; the stages that name the object and send the request
 * come from ObjectRequestBuilder.
 */
package oracle.cloudstorage.api.get;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.ObjectRequestBuilder;

public class GetRequestBuilder extends ObjectRequestBuilder<IGetRequestBuilder, IGetObjectReply>
    implements IGetRequestBuilder, IGetRequestBuilder.RetryStrategy {

    public GetRequestBuilder(final Map headers) {
        super(headers, Method.get);
    }

    @Override
    public IGetRequestBuilder.RetryStrategy root(final ISession session, final IGetRequestProcessor processor) {
        // Binds the session and the given processor so the later send stage can reach them.
        root(session, processor, this);
        return this;
    }

}
