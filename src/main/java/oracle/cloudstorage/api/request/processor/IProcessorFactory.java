/*
 * Hands out the processor for each kind of request: get, head, post, delete, copy and put. A
 * builder binds itself to the processor it receives.
 */
package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.copy.ICopyRequestProcessor;
import oracle.cloudstorage.api.delete.IDeleteRequestProcessor;
import oracle.cloudstorage.api.get.IGetRequestProcessor;
import oracle.cloudstorage.api.head.IHeadRequestProcessor;
import oracle.cloudstorage.api.post.IPostRequestProcessor;
import oracle.cloudstorage.api.put.IPutRequestProcessor;

/**
 * Creates a processor for each request a session makes.
 */
public interface IProcessorFactory {

    IGetRequestProcessor createGet();

    IHeadRequestProcessor createHead();

    IPostRequestProcessor createPost();

    IDeleteRequestProcessor createDelete();

    ICopyRequestProcessor createCopy();

    IPutRequestProcessor createPut();

}
