package oracle.cloudstorage.api.request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IRequestProcessor;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.Sendable;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.session.Session;

/**
 * What every request builder holds: its session, headers, query parameters, retry strategy and
 * the container and object it names. The request is built once, on the first getSendable.
 */
public abstract class RequestBuilder implements IRequestBuilder {

    protected final Map headers;

    protected final oracle.cloudstorage.api.queryparam.Map queryParams = new oracle.cloudstorage.api.queryparam.Map();

    private final Method method;

    protected ISession session = null;

    protected IRetryStrategy retryStrategy = null;

    protected String container = null;

    protected String object = null;

    protected IContent content = null;

    protected ISendable sendable = null;

    /**
     * @param headers headers the request starts with, or null
     */
    protected RequestBuilder(final Map headers, final Method method) {
        this.headers = (headers == null) ? new Map() : new Map(headers);
        this.method = method;
    }

    /**
     * Roots this builder at the session and hands it to the processor.
     *
     * @return the processor
     */
    protected final <B extends IRequestBuilder, P extends IRequestProcessor<B, ?>> P bind(final ISession session,
        final P processor, final B self) {
        this.session = session;
        processor.setBuilder(self);
        return processor;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public oracle.cloudstorage.api.queryparam.Map getQueryParams() {
        return queryParams;
    }

    /**
     * A request has no timeouts of its own; the session's apply.
     */
    @Override
    public long getConnectTimeout() {
        return Session.MAX_NULL_TIMEOUT;
    }

    @Override
    public long getReadTimeout() {
        return Session.MAX_NULL_TIMEOUT;
    }

    @Override
    public IRetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    @Override
    public String getContainerId() {
        return container;
    }

    @Override
    public String getObjectId() {
        return object;
    }

    @Override
    public ISendable getSendable() {
        if (sendable == null) {
            final Scope scope = (object != null) ? Scope.object : (container != null) ? Scope.container : Scope.account;
            sendable = new Sendable(this, headers, method, scope, getUrl(), content, -1);
        }
        return sendable;
    }

    /**
     * @return the storage URL, followed by the container and the object if they are set
     */
    protected String getUrl() {
        final StringBuilder url = new StringBuilder(session.getStorageUrl());
        if (container != null) {
            url.append('/').append(encode(container));
        }
        if (object != null) {
            url.append('/').append(encode(object));
        }
        return url.toString();
    }

    /**
     * URL-encodes a path, keeping its slashes.
     */
    protected static String encode(final String path) {
        return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }

}
