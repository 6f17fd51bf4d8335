/*
 * Builds exception texts from one fixed sentence. For example, systemError("NOT_FOUND", "No such
 * object") gives "The storage service request failed. Status: NOT_FOUND. No such object".
 */
package oracle.cloud.storage.nls;

/**
 * Texts of the client's exceptions.
 */
public final class ClientMessage {

    private static final String SYSTEM_ERROR = "The storage service request failed.";

    private ClientMessage() {
    }

    public static String systemError() {
        return SYSTEM_ERROR;
    }

    public static String systemError(final String status, final String message) {
        return SYSTEM_ERROR + " Status: " + status + ". " + message;
    }

}
