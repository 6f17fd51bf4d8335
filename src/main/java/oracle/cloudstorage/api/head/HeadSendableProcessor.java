/*
 * Sends head requests under Marker.head with the flag false, and builds a HeadObjectReply from
 * each response.
 */
package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.SendableProcessor;
import oracle.cloudstorage.text.Marker;

public class HeadSendableProcessor extends SendableProcessor<IHeadRequestBuilder, IHeadObjectReply> implements IHeadRequestProcessor {

    public HeadSendableProcessor(final IProcessorFactory processorFactory) {
        super(processorFactory, Marker.head, false, HeadObjectReply::new);
    }

}
