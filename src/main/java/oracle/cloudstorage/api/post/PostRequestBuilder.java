/*
 * Builds a post on one object. The retry, header and container stages come from
 * ObjectRequestBuilder, and root binds the session and processor so that object(...) can return
 * the processor's send.
 */
package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.ObjectRequestBuilder;

public class PostRequestBuilder extends ObjectRequestBuilder<IPostRequestBuilder, IReply>
    implements IPostRequestBuilder, IPostRequestBuilder.RetryStrategy {

    public PostRequestBuilder(final Map headers) {
        super(headers, Method.post);
    }

    @Override
    public IPostRequestBuilder.RetryStrategy root(final ISession session, final IPostRequestProcessor processor) {
        // Binds this builder to the processor first, because object() later takes a method
        // reference on that processor field.
        root(session, processor, this);
        return this;
    }

}
