package oracle.cloudstorage.api.retry;

import oracle.cloudstorage.api.request.processor.IResponse;

/**
 * Decides whether a request is sent again.
 */
public interface IRetryStrategy {

    /**
     * @param attempt the number of the attempt that just ended, from 1
     * @param elapsedMillis milliseconds since the first attempt started
     * @param response the response of that attempt, or null when it failed
     * @param failure why the attempt failed, or null when it gave a response
     * @return milliseconds to wait before the next attempt, or a negative value for no retry
     * @throws RetryException when deciding failed
     */
    long retry(int attempt, long elapsedMillis, IResponse response, RuntimeException failure) throws RetryException;

}
