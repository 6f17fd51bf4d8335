package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.retry.RetryException;

/**
 * How a session authenticates, and the reply it holds.
 */
public interface IAuthStrategy {

    /**
     * @return the last auth reply, or null before any
     */
    IAuthReply getReply();

    /**
     * Waits while an authentication is under way.
     */
    void waitForAuth() throws InterruptedException;

    /**
     * Sends the builder's auth request and keeps its reply.
     */
    IAuthReply authenticate(IAuthRequestBuilder builder) throws RetryException;

}
