/*
 * Each stage stores its value and returns this builder as the next stage. root binds the session
 * and auth strategy; retry, keepAlive and url set fields; user and password go into the request
 * headers. send hands the whole builder to the auth strategy, which can read the URL through
 * getUrl. On success, send registers the builder with the session so that its keep-alive can
 * authenticate again with it.
 */
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.RequestBuilder;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * An auth request is a GET on the auth URL with the user and password in headers. Sending it
 * goes through the session's auth strategy.
 */
public class AuthRequestBuilder extends RequestBuilder implements IAuthRequestBuilder, IAuthRequestBuilder.RetryStrategy,
    IAuthRequestBuilder.User, IAuthRequestBuilder.Password, IAuthRequestBuilder.Send<IAuthReply> {

    /**
     * Set only by root, so root must be called before send.
     */
    private IAuthStrategy authStrategy = null;

    private IAuthKeepAliveStrategy keepAlive = null;

    private String url = null;

    public AuthRequestBuilder(final Map headers) {
        super(headers, Method.get);
    }

    @Override
    public IAuthRequestBuilder.RetryStrategy root(final ISession session, final IAuthStrategy authStrategy) {
        this.session = session;
        this.authStrategy = authStrategy;
        return this;
    }

    @Override
    public KeepAlive retry(final IRetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
        return this;
    }

    @Override
    public Url keepAlive(final IAuthKeepAliveStrategy keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    @Override
    public User url(final String url) {
        this.url = url;
        return this;
    }

    @Override
    public Password user(final String service, final String domain, final String user) {
        // For "acme", "dept" and "alice" the header value is "acme-dept:alice".
        headers.put(Header.storageUser.provide(service + "-" + domain + ":" + user));
        return this;
    }

    @Override
    public Send<IAuthReply> password(final String password) {
        headers.put(Header.storagePass.provide(password));
        return this;
    }

    /**
     * The strategy sends the request; a successful reply starts the session's keep-alive.
     */
    @Override
    public IAuthReply send() throws RetryException {
        final IAuthReply reply = authStrategy.authenticate(this);
        if (reply.isSuccessful()) {
            // Only a successful reply registers the builder; a failed reply is returned without
            // registering it.
            session.initKeepAlive(this);
        }
        return reply;
    }

    @Override
    public IAuthKeepAliveStrategy getAuthKeepAlive() {
        return keepAlive;
    }

    @Override
    protected String getUrl() {
        // Null when url was never called.
        return url;
    }

}
