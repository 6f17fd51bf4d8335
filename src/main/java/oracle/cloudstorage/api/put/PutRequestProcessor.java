package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.delete.IDeleteObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.RequestProcessor;
import oracle.cloudstorage.api.retry.RetryException;

public abstract class PutRequestProcessor extends RequestProcessor<IPutRequestBuilder, IPutObjectReply>
    implements IPutRequestProcessor {

    protected PutRequestProcessor(final IProcessorFactory processorFactory) {
        super(processorFactory);
    }

    /**
     * Uploads the builder's content as one object.
     */
    @Override
    public IPutObjectReply send() throws RetryException {
        return atomicObject(getBuilder().getSendable().getContent(), null);
    }

    /**
     * @param deleteObjectReply the reply of a delete that went before the upload, or null
     */
    protected abstract IPutObjectReply atomicObject(IContent content, IDeleteObjectReply deleteObjectReply)
        throws RetryException;

    /**
     * @return the content type of the request, or the given default when it has none
     */
    protected String getContentType(final String defaultContentType) {
        final String contentType = getBuilder().getSendable().getHeaders().get(Header.contentType);
        return (contentType == null) ? defaultContentType : contentType;
    }

    protected String getAccountUrl() {
        return getBuilder().getSession().getStorageUrl();
    }

}
