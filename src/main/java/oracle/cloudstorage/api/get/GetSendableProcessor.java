/*
 * Sends get requests under Marker.get with the flag true, unlike copy, delete and head, and wraps
 * each response in a GetObjectReply.
 */
package oracle.cloudstorage.api.get;

import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.SendableProcessor;
import oracle.cloudstorage.text.Marker;

public class GetSendableProcessor extends SendableProcessor<IGetRequestBuilder, IGetObjectReply> implements IGetRequestProcessor {

    public GetSendableProcessor(final IProcessorFactory processorFactory) {
        super(processorFactory, Marker.get, true, GetObjectReply::new);
    }

}
