package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends the request of one builder and builds its reply.
 */
public interface IRequestProcessor<B extends IRequestBuilder, R extends IReply> {

    void setBuilder(B builder);

    B getBuilder();

    R send() throws RetryException;

}
