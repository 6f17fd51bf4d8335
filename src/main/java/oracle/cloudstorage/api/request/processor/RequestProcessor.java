/*
 * Keeps the single builder that a processor serves, set by the builder's bind. Requests go out
 * through that builder's session.
 */
package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * A processor bound to the builder of its request, sending through that builder's session.
 */
public abstract class RequestProcessor<B extends IRequestBuilder, R extends IReply> implements IRequestProcessor<B, R> {

    protected final IProcessorFactory processorFactory;

    private B builder = null;

    protected RequestProcessor(final IProcessorFactory processorFactory) {
        this.processorFactory = processorFactory;
    }

    @Override
    public void setBuilder(final B builder) {
        this.builder = builder;
    }

    @Override
    public B getBuilder() {
        return builder;
    }

    public IResponse send(final Logger logger, final Marker marker, final ISendable sendable) {
        // Needs setBuilder first; the session comes from the builder, which sets it in the same
        // bind call.
        return builder.getSession().send(logger, marker, sendable);
    }

}
