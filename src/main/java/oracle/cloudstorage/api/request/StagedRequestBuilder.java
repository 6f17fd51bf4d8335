/*
 * Supplies the retry, header and container stage calls shared by staged builders. Each stores its
 * value in the RequestBuilder fields and returns this, so a single object passes through every
 * stage.
 */
package oracle.cloudstorage.api.request;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * The retry, header and container stages of a storage request. C is the stage after the
 * container, which the subclass implements.
 */
public abstract class StagedRequestBuilder<C> extends RequestBuilder implements IRequestBuilder.RetryStrategy<C> {

    protected StagedRequestBuilder(final Map headers, final Method method) {
        super(headers, method);
    }

    @Override
    public Headers<C> retry(final IRetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
        return this;
    }

    @Override
    public Headers<C> header(final Header header) {
        headers.put(header);
        return this;
    }

    @Override
    public Headers<C> header(final Map headers) {
        this.headers.putAll(headers);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public C container(final String container) {
        // The unchecked cast holds only when the subclass itself implements C, as
        // PutRequestBuilder does with Container; otherwise the caller gets a ClassCastException.
        this.container = container;
        return (C) this;
    }

}
