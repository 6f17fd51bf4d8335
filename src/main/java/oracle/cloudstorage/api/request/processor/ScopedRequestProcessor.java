package oracle.cloudstorage.api.request.processor;

import java.io.IOException;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one request of an outer processor: sends it, retries it as the keep-alive and retry
 * strategies say, and builds the reply of the last attempt.
 */
public abstract class ScopedRequestProcessor<B extends IRequestBuilder, R extends IReply> {

    private static final Logger logger = LoggerFactory.getLogger(ScopedRequestProcessor.class);

    private final IRequestProcessor<?, ?> outer;

    public ScopedRequestProcessor(final IRequestProcessor<?, ?> outer) {
        this.outer = outer;
    }

    protected abstract IResponse executeRequest(B request);

    protected abstract R buildReply(IResponse response, IReply.Context context);

    /**
     * Asked before the request is sent again.
     *
     * @return false when it cannot be sent again
     */
    protected boolean canRetry() {
        return true;
    }

    /**
     * Frees the request once no attempt follows: its content, if any, is closed.
     */
    public void releaseRequest() throws IOException {
        final IContent content = getSendable().getContent();
        if (content != null) {
            content.close();
        }
    }

    protected void onResponseClosed(final IResponse response) {
        logger.trace("Closed the response {} of {}.", response.getStatus(), getUrl());
    }

    /**
     * @return true when the reply reads the body after execute returns; the reply closes the
     *         response then
     */
    protected boolean keepsResponseOpen() {
        return false;
    }

    protected ISendable getSendable() {
        return outer.getBuilder().getSendable();
    }

    protected String getUrl() {
        return getSendable().getUrl();
    }

    protected final void closeResponse(final IResponse response) {
        response.close();
        onResponseClosed(response);
    }

    /**
     * @return the reply of the last attempt
     * @throws RetryException when the last attempt failed with an exception, which is its cause
     */
    public R execute(final B builder) throws RetryException {
        final ISession session = builder.getSession();
        final IRetryStrategy retry = (builder.getRetryStrategy() != null) ? builder.getRetryStrategy()
            : session.getRetryStrategy();
        final Map headers = getSendable().getHeaders();
        // an auth request carries its own credentials and is not answered by re-authenticating
        final IRetryStrategy keepAlive = headers.containsKey(Header.storageUser) ? null
            : session.getKeepAliveRetryStrategy();
        final long start = System.currentTimeMillis();
        boolean reauthenticated = false;
        try {
            for (int attempt = 1;; attempt++) {
                IResponse response = null;
                RuntimeException failure = null;
                try {
                    response = executeRequest(builder);
                } catch (RuntimeException e) {
                    failure = e;
                }
                final long elapsed = System.currentTimeMillis() - start;
                long wait = -1;
                if (!reauthenticated && keepAlive != null && keepAlive.retry(attempt, elapsed, response, failure) >= 0) {
                    reauthenticated = true;
                    wait = 0;
                    if (headers.containsKey(Header.storageToken)) {
                        headers.put(Header.storageToken.provide(session.getStorageToken()));
                    }
                } else if (retry != null) {
                    wait = retry.retry(attempt, elapsed, response, failure);
                }
                if (wait < 0 || !canRetry()) {
                    if (failure != null) {
                        throw new RetryException("Request to " + getUrl() + " failed after " + attempt + " attempt(s).",
                            failure);
                    }
                    final R reply = buildReply(response, builder);
                    if (!keepsResponseOpen()) {
                        closeResponse(response);
                    }
                    return reply;
                }
                if (response != null) {
                    closeResponse(response);
                }
                logger.debug("Attempt {} to {} failed; next one in {} ms.", attempt, getUrl(), wait);
                Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RetryException("Interrupted while waiting to retry " + getUrl() + ".", e);
        } finally {
            try {
                releaseRequest();
            } catch (IOException e) {
                logger.warn("Failed to release the request to {}.", getUrl(), e);
            }
        }
    }

}
