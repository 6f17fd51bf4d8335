package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;

/**
 * Builds a post request on an object: retry, headers, container, object, send.
 */
public interface IPostRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends IRequestBuilder.RetryStrategy<ObjectName<Send<IReply>>> {
    }

    RetryStrategy root(ISession session, IPostRequestProcessor processor);

}
