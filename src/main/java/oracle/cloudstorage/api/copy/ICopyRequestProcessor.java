/*
 * The processor type a copy builder is rooted on; it adds nothing to IRequestProcessor.
 */
package oracle.cloudstorage.api.copy;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.request.processor.IRequestProcessor;

public interface ICopyRequestProcessor extends IRequestProcessor<ICopyRequestBuilder, IReply> {
}
