package oracle.cloud.storage.exception;

/**
 * The service did not accept the credentials.
 */
public class AuthenticationException extends CloudException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(final String message) {
        super(message);
    }

}
