/*
 * Unchecked base of the client's exceptions, so callers need not declare them; one constructor
 * keeps an underlying cause.
 */
package oracle.cloud.storage.exception;

/**
 * A failure of the storage client.
 */
public class CloudException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CloudException(final String message) {
        super(message);
    }

    public CloudException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
