/*
 * Builds every kind of put with one object that serves as each stage. After container(), send
 * creates the container, while object() and archive() each branch to a data step that stores the
 * stream and returns the processor's matching send. The stored stream becomes the request body on
 * the first getSendable, where the session wraps it for encryption.
 */
package oracle.cloudstorage.api.put;

import java.io.InputStream;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.StagedRequestBuilder;
import oracle.cloudstorage.api.request.processor.Content;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.retry.RetryException;

public class PutRequestBuilder extends StagedRequestBuilder<IPutRequestBuilder.Container>
    implements IPutRequestBuilder, IPutRequestBuilder.RetryStrategy, IPutRequestBuilder.Container,
    IPutRequestBuilder.Upload {

    private IPutRequestProcessor processor = null;

    private InputStream data = null;

    private boolean encrypt = false;

    public PutRequestBuilder(final Map headers) {
        super(headers, Method.put);
    }

    @Override
    public IPutRequestBuilder.RetryStrategy root(final ISession session, final IPutRequestProcessor processor) {
        // Must come before send, data, or archive's data step, since they call methods on the
        // processor or return method references to it.
        this.processor = bind(session, processor, this);
        return this;
    }

    @Override
    public IPutContainerReply send() throws RetryException {
        return processor.container();
    }

    @Override
    public Upload object(final String object) {
        this.object = object;
        return this;
    }

    @Override
    public Data<IExtractArchiveReply> archive(final String format) {
        // Records the format as the value of the extract-archive query parameter, for example
        // extract-archive=tar.
        queryParams.put("extract-archive", format);
        return in -> {
            data = in;
            return processor::archive;
        };
    }

    @Override
    public Data<IPutObjectReply> encrypt() {
        encrypt = true;
        return this;
    }

    @Override
    public Send<IPutObjectReply> data(final InputStream in) {
        data = in;
        return processor::send;
    }

    @Override
    public boolean skipCryptography() {
        return !encrypt;
    }

    @Override
    public boolean isExpect100ContinueEnabled() {
        return session.isExpect100ContinueEnabled();
    }

    /**
     * The data is handed to the session for encryption right after the request is built, so that
     * the envelope headers are in the request before it is sent.
     */
    @Override
    public ISendable getSendable() {
        // The request is built once, and only when data was given. The Content is assigned first
        // so that the sendable built by super holds it. The stream is set afterwards, so the mark
        // goes on the encrypted stream that is actually sent.
        if (sendable == null && data != null) {
            final Content body = new Content(session.getDefaultBuffer());
            content = body;
            super.getSendable();
            body.setInputStream(session.encrypt(this, data));
        }
        return super.getSendable();
    }

}
