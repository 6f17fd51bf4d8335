package oracle.cloudstorage.api.request;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.processor.IRequestProcessor;

/**
 * A request on one object, sent by its processor: B is the builder's own type, R the reply.
 */
public abstract class ObjectRequestBuilder<B extends IRequestBuilder, R extends IReply>
    extends StagedRequestBuilder<IRequestBuilder.ObjectName<IRequestBuilder.Send<R>>>
    implements IRequestBuilder.ObjectName<IRequestBuilder.Send<R>> {

    private IRequestProcessor<B, R> processor = null;

    protected ObjectRequestBuilder(final Map headers, final Method method) {
        super(headers, method);
    }

    /**
     * Roots this builder at the session and hands it to the processor.
     */
    protected final void root(final ISession session, final IRequestProcessor<B, R> processor, final B self) {
        this.processor = bind(session, processor, self);
    }

    @Override
    public Send<R> object(final String object) {
        this.object = object;
        return processor::send;
    }

}
