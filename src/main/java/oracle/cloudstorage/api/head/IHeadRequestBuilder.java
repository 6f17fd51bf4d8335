package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;

/**
 * Builds a head request on an object: retry, headers, container, object, send.
 */
public interface IHeadRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends IRequestBuilder.RetryStrategy<ObjectName<Send<IHeadObjectReply>>> {
    }

    RetryStrategy root(ISession session, IHeadRequestProcessor processor);

}
