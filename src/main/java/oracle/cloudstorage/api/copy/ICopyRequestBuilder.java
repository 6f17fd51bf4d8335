package oracle.cloudstorage.api.copy;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;

/**
 * Builds a copy of an object: retry, headers, source container, source object, destination,
 * send.
 */
public interface ICopyRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends IRequestBuilder.RetryStrategy<Source> {
    }

    interface Source {
        Destination object(String object);
    }

    interface Destination {
        Send<IReply> destination(String container, String object);
    }

    RetryStrategy root(ISession session, ICopyRequestProcessor processor);

}
