package oracle.cloudstorage.api.http;

/**
 * The HTTP statuses this library and its callers look at.
 */
public enum Status {

    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    REQUEST_TIMEOUT(408),
    CONFLICT(409),
    TOO_MANY_REQUESTS(429),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504);

    private final int statusCode;

    Status(final int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the status of the code, or null when it is not listed
     */
    public static Status valueOf(final int statusCode) {
        for (Status status : values()) {
            if (status.statusCode == statusCode) {
                return status;
            }
        }
        return null;
    }

}
