/*
 * Builds a server-side copy as a put on the destination object, with an X-Copy-From header that
 * names the source. The stages run in order: retry, source object, destination, send.
 */
package oracle.cloudstorage.api.copy;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.StagedRequestBuilder;

/**
 * A copy is a put on the destination that names its source in X-Copy-From.
 */
public class CopyRequestBuilder extends StagedRequestBuilder<ICopyRequestBuilder.Source>
    implements ICopyRequestBuilder, ICopyRequestBuilder.RetryStrategy, ICopyRequestBuilder.Source,
    ICopyRequestBuilder.Destination {

    private ICopyRequestProcessor processor = null;

    public CopyRequestBuilder(final Map headers) {
        super(headers, Method.put);
    }

    @Override
    public ICopyRequestBuilder.RetryStrategy root(final ISession session, final ICopyRequestProcessor processor) {
        // The bound processor is kept because destination hands out its send as the last stage.
        this.processor = bind(session, processor, this);
        return this;
    }

    @Override
    public Destination object(final String object) {
        this.object = object;
        return this;
    }

    @Override
    public Send<IReply> destination(final String container, final String object) {
        // Must run before the fields are overwritten, while container and object still name the
        // source. For example, photos and a.jpg give /photos/a.jpg, each part encoded.
        headers.put(Header.copyFrom.provide("/" + encode(this.container) + "/" + encode(this.object)));
        this.container = container;
        this.object = object;
        // The put now targets the destination, while the header carries the source.
        return processor::send;
    }

}
