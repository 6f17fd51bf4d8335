/*
 * Sends posts through the generic sendable processor under the post log marker, and turns each
 * response into a plain Reply through Reply::new.
 */
package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.SendableProcessor;
import oracle.cloudstorage.text.Marker;

public class PostSendableProcessor extends SendableProcessor<IPostRequestBuilder, IReply> implements IPostRequestProcessor {

    public PostSendableProcessor(final IProcessorFactory processorFactory) {
        super(processorFactory, Marker.post, false, Reply::new);
    }

}
