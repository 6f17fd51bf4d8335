/*
 * Thrown by CloudStorageImpl when session setup or a request fails, with the underlying cause
 * where there is one.
 */
package oracle.cloud.storage.exception;

public class SystemException extends CloudException {

    private static final long serialVersionUID = 1L;

    public SystemException(final String message) {
        super(message);
    }

    public SystemException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
