/*
 * Decides whether to retry from a set of HTTP status codes or a list of exception types matched
 * along the failure's cause chain. Callers register both through the two retryOn overloads and set
 * the limits before retry is used. retry chooses which check applies from whether a response
 * exists, computes a doubling wait, and returns that wait only while both limits still allow
 * another attempt.
 */
package oracle.cloudstorage.api.retry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.processor.IResponse;

/**
 * Retries the given statuses and exception classes (also when they are a cause of the failure),
 * within a number of attempts and an elapsed time. The wait doubles from 100 ms on each attempt.
 */
public class DefaultRetry implements IRetryStrategy {

    private static final long FIRST_WAIT_MILLIS = 100;

    private final Set<Integer> statuses = new HashSet<Integer>();

    private final List<Class<?>> exceptions = new ArrayList<Class<?>>();

    /**
     * With this default, attempt 1 returns 100 and attempt 2 returns 200, and attempt 3 returns
     * -1, so at most three sends happen.
     */
    private int maxAttempts = 3;

    /**
     * Long.MAX_VALUE leaves only the attempt limit in force; TimeUnit.toMillis saturates at this
     * value, so an overflowing setting behaves the same.
     */
    private long maxElapsedMillis = Long.MAX_VALUE;

    public void retryOn(final Status... retryStatuses) {
        for (Status status : retryStatuses) {
            statuses.add(status.getStatusCode());
        }
    }

    public void retryOn(final Class<?>... exceptionClasses) {
        for (Class<?> exceptionClass : exceptionClasses) {
            exceptions.add(exceptionClass);
        }
    }

    public void setMaxAttempts(final int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setMaxElapsedTime(final long maxElapsedTime, final TimeUnit units) {
        this.maxElapsedMillis = units.toMillis(maxElapsedTime);
    }

    @Override
    public long retry(final int attempt, final long elapsedMillis, final IResponse response,
        final RuntimeException failure) {
        // A response is judged only by its status and a failure only by its type; when both are
        // null, isListed gets null and nothing is retried.
        final boolean retryable = (response != null ? statuses.contains(response.getStatus()) : isListed(failure));
        // Attempt 1 waits 100 ms, 2 waits 200 and 3 waits 400; the shift stops at 20, so the wait
        // never exceeds 100 × 2^20 ms.
        final long wait = FIRST_WAIT_MILLIS << Math.min(attempt - 1, 20);
        return (retryable && attempt < maxAttempts && elapsedMillis + wait <= maxElapsedMillis) ? wait : -1;
    }

    private boolean isListed(final Throwable failure) {
        // Walks from the failure to each cause in turn, so a listed type wrapped inside another
        // exception still counts as retryable.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            for (Class<?> exceptionClass : exceptions) {
                if (exceptionClass.isInstance(cause)) {
                    return true;
                }
            }
        }
        return false;
    }

}
