/*
 * Sends delete requests under Marker.delete with the flag false, and builds a DeleteObjectReply
 * from each response.
 */
package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.SendableProcessor;
import oracle.cloudstorage.text.Marker;

public class DeleteSendableProcessor extends SendableProcessor<IDeleteRequestBuilder, IDeleteObjectReply> implements IDeleteRequestProcessor {

    public DeleteSendableProcessor(final IProcessorFactory processorFactory) {
        super(processorFactory, Marker.delete, false, DeleteObjectReply::new);
    }

}
