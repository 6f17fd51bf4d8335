/*
 * Turns an HTTP response into a status code, a message and a header map keyed by lowercase name.
 * Built from an IResponse, it takes that response's error content as the message, and close closes
 * the response. Built from raw parts, it holds no response, and close does nothing. Header lookups
 * lowercase the requested name, so they ignore case.
 */
package oracle.cloudstorage.api;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.processor.IResponse;

/**
 * A reply read from a response. Multiple values of a header are joined with commas.
 */
public class Reply implements IReply {

    private final int statusCode;
    private final String message;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Context context;
    private final IResponse response;

    public Reply(final Map<String, List<Object>> headers, final int statusCode, final String message,
        final Context context) {
        this(headers, statusCode, message, context, null);
    }

    public Reply(final IResponse response, final Context context) {
        this(response.getHeaders(), response.getStatus(), response.getErrorContent(), context, response);
    }

    private Reply(final Map<String, List<Object>> headers, final int statusCode, final String message,
        final Context context, final IResponse response) {
        this.statusCode = statusCode;
        this.message = message;
        this.context = context;
        this.response = response;
        // Values are joined with commas: ["a", "b"] gives "a,b", and an empty list gives "". Names
        // that differ only in case collapse into one entry, and the last one put wins.
        for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
            final StringBuilder value = new StringBuilder();
            for (Object part : header.getValue()) {
                value.append(value.length() == 0 ? "" : ",").append(part);
            }
            this.headers.put(header.getKey().toLowerCase(Locale.ENGLISH), value.toString());
        }
    }

    @Override
    public Status getStatus() {
        // Null for a code that Status does not list.
        return Status.valueOf(statusCode);
    }

    @Override
    public boolean isSuccessful() {
        // Only 2xx counts as success; a 3xx reply is treated as a failure by callers such as
        // CloudStorageImpl.send.
        return statusCode >= 200 && statusCode < 300;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getHeader(final Header header) {
        return headers.get(header.key.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public Map<String, String> getHeaders() {
        // The map itself is returned, not a copy, so changes made by a caller are seen by this
        // reply.
        return headers;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Closes the response this reply was read from, if it holds one.
     */
    @Override
    public void close() {
        if (response != null) {
            response.close();
        }
    }

}
