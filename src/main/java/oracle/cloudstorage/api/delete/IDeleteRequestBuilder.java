package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;

/**
 * Builds a delete request on an object: retry, headers, container, object, send.
 */
public interface IDeleteRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends IRequestBuilder.RetryStrategy<ObjectName<Send<IDeleteObjectReply>>> {
    }

    RetryStrategy root(ISession session, IDeleteRequestProcessor processor);

}
