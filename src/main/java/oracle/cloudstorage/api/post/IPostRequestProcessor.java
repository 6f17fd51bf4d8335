/*
 * The processor type for posts: it sends the request of a post builder and returns an IReply.
 */
package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.request.processor.IRequestProcessor;

public interface IPostRequestProcessor extends IRequestProcessor<IPostRequestBuilder, IReply> {
}
