package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * Keeps a session authenticated.
 */
public interface IAuthKeepAliveStrategy {

    /**
     * @return the retry strategy that re-authenticates with the builder, or null when it was built
     *         before
     */
    IRetryStrategy buildRetry(IAuthStrategy authStrategy, IAuthRequestBuilder authRequestBuilder);

    /**
     * @throws IllegalStateException when the session cannot be kept alive
     */
    void validate(ISession session);

}
