/*
 * Creates a new sendable processor on every call, one class for each request kind. Each is given
 * this factory, which RequestProcessor keeps in processorFactory.
 */
package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.copy.CopySendableProcessor;
import oracle.cloudstorage.api.copy.ICopyRequestProcessor;
import oracle.cloudstorage.api.delete.DeleteSendableProcessor;
import oracle.cloudstorage.api.delete.IDeleteRequestProcessor;
import oracle.cloudstorage.api.get.GetSendableProcessor;
import oracle.cloudstorage.api.get.IGetRequestProcessor;
import oracle.cloudstorage.api.head.HeadSendableProcessor;
import oracle.cloudstorage.api.head.IHeadRequestProcessor;
import oracle.cloudstorage.api.post.IPostRequestProcessor;
import oracle.cloudstorage.api.post.PostSendableProcessor;
import oracle.cloudstorage.api.put.IPutRequestProcessor;
import oracle.cloudstorage.api.put.PutSendableProcessor;

/**
 * Creates the processors that send through the session's sender.
 */
public class ProcessorFactory implements IProcessorFactory {

    @Override
    public IGetRequestProcessor createGet() {
        // A new instance on each call matters because bind stores a single builder in the
        // processor; a shared processor would send whichever builder was bound last.
        return new GetSendableProcessor(this);
    }

    @Override
    public IHeadRequestProcessor createHead() {
        return new HeadSendableProcessor(this);
    }

    @Override
    public IPostRequestProcessor createPost() {
        return new PostSendableProcessor(this);
    }

    @Override
    public IDeleteRequestProcessor createDelete() {
        return new DeleteSendableProcessor(this);
    }

    @Override
    public ICopyRequestProcessor createCopy() {
        return new CopySendableProcessor(this);
    }

    @Override
    public IPutRequestProcessor createPut() {
        return new PutSendableProcessor(this);
    }

}
