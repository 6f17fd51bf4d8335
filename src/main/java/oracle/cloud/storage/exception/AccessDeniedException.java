package oracle.cloud.storage.exception;

/**
 * The service refused the operation to these credentials.
 */
public class AccessDeniedException extends CloudException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(final String message) {
        super(message);
    }

}
