package oracle.cloudstorage.api.retry;

/**
 * A request failed, and retrying did not help.
 */
public class RetryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RetryException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
