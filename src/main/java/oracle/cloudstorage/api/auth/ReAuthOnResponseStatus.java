/*
 * Builds a retry rule that authenticates again when a response's status is in a fixed set, and
 * lets the request go again once that authentication succeeds. validate checks that the session's
 * current auth reply is successful and holds a token.
 */
package oracle.cloudstorage.api.auth;

import java.util.HashSet;
import java.util.Set;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * Authenticates again when a response has one of the given statuses, and then has the request
 * sent again.
 */
public class ReAuthOnResponseStatus implements IAuthKeepAliveStrategy {

    /**
     * Kept as int codes, so the same status passed twice is stored once.
     */
    private final Set<Integer> statuses = new HashSet<Integer>();

    private IRetryStrategy retry = null;

    public ReAuthOnResponseStatus(final Status... statuses) {
        for (Status status : statuses) {
            this.statuses.add(status.getStatusCode());
        }
    }

    @Override
    public synchronized IRetryStrategy buildRetry(final IAuthStrategy authStrategy,
        final IAuthRequestBuilder authRequestBuilder) {
        // Only the first call on this instance gets a retry strategy; every later call gets null.
        if (retry != null) {
            return null;
        }
        // Authentication runs inside the check, and only for a listed status because && stops at
        // the first false. A null response, an unlisted status or a failed authentication gives
        // -1, otherwise 0.
        retry = (attempt, elapsedMillis, response, failure) -> (response != null
            && statuses.contains(response.getStatus()) && authStrategy.authenticate(authRequestBuilder).isSuccessful())
                ? 0 : -1;
        return retry;
    }

    @Override
    public void validate(final ISession session) {
        IllegalAuthStateException.validate(session.getAuthStrategy().getReply());
    }

}
