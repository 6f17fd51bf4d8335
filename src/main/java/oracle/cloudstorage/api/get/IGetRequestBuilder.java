package oracle.cloudstorage.api.get;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;

/**
 * Builds a get request on an object: retry, headers, container, object, send.
 */
public interface IGetRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends IRequestBuilder.RetryStrategy<ObjectName<Send<IGetObjectReply>>> {
    }

    RetryStrategy root(ISession session, IGetRequestProcessor processor);

}
