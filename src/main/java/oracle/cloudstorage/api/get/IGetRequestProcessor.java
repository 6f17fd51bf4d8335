package oracle.cloudstorage.api.get;

import oracle.cloudstorage.api.request.processor.IRequestProcessor;

/**
 * The processor type a get builder is rooted on.
 */
public interface IGetRequestProcessor extends IRequestProcessor<IGetRequestBuilder, IGetObjectReply> {
}
