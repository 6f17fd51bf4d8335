package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.request.processor.IRequestProcessor;

/**
 * The processor type a head builder is rooted on.
 */
public interface IHeadRequestProcessor extends IRequestProcessor<IHeadRequestBuilder, IHeadObjectReply> {
}
