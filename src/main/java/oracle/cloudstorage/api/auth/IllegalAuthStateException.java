package oracle.cloudstorage.api.auth;

/**
 * A request needs a successful authentication that the session does not have.
 */
public class IllegalAuthStateException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    public IllegalAuthStateException(final String message) {
        super(message);
    }

    /**
     * @throws IllegalAuthStateException unless the reply is successful and holds a token
     */
    public static void validate(final IAuthReply authReply) {
        if (authReply == null || !authReply.isSuccessful() || authReply.getStorageToken() == null) {
            throw new IllegalAuthStateException("The session holds no valid authentication"
                + (authReply == null ? "." : ": " + authReply.getStatus() + " " + authReply.getMessage()));
        }
    }

}
