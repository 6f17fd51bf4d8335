package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * Builds an auth request: retry, keep-alive, url, user, password, send. Retry and keep-alive may
 * be skipped.
 */
public interface IAuthRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends KeepAlive {
        KeepAlive retry(IRetryStrategy retryStrategy);
    }

    interface KeepAlive extends Url {
        Url keepAlive(IAuthKeepAliveStrategy keepAlive);
    }

    interface Url {
        User url(String url);
    }

    interface User {
        /**
         * The service logs in as "service-domain:user".
         */
        Password user(String service, String domain, String user);
    }

    interface Password {
        Send<IAuthReply> password(String password);
    }

    RetryStrategy root(ISession session, IAuthStrategy authStrategy);

    /**
     * @return the keep-alive strategy, or null when none was given
     */
    IAuthKeepAliveStrategy getAuthKeepAlive();

}
