/*
 * The processor type a delete builder is rooted on.
 */
package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.request.processor.IRequestProcessor;

public interface IDeleteRequestProcessor extends IRequestProcessor<IDeleteRequestBuilder, IDeleteObjectReply> {
}
