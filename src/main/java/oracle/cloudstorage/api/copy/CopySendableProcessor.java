/*
 * Sends copy requests under Marker.copy and wraps each response in a plain Reply. The flag is
 * false, as it is for delete and head, while get passes true.
 */
package oracle.cloudstorage.api.copy;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.SendableProcessor;
import oracle.cloudstorage.text.Marker;

public class CopySendableProcessor extends SendableProcessor<ICopyRequestBuilder, IReply> implements ICopyRequestProcessor {

    public CopySendableProcessor(final IProcessorFactory processorFactory) {
        super(processorFactory, Marker.copy, false, Reply::new);
    }

}
