/*
 * Holds the reply to an archive upload: the base reply fields, the future hex MD5 of the uploaded
 * bytes, and the count of files created.
 */
package oracle.cloudstorage.api.put;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import oracle.cloudstorage.api.Reply;

public class ExtractArchiveReply extends Reply implements IExtractArchiveReply {

    private final Future<String> futureMd5;

    private final int numberOfFilesCreated;

    /**
     * Starts empty, and getErrors returns this same map, so entries are added through it after
     * construction; LinkedHashMap keeps them in the order they were added.
     */
    private final Map<String, String> errors = new LinkedHashMap<String, String>();

    public ExtractArchiveReply(final Map<String, List<Object>> headers, final int statusCode, final String message,
        final Future<String> futureMd5, final Context context, final int numberOfFilesCreated) {
        super(headers, statusCode, message, context);
        this.futureMd5 = futureMd5;
        this.numberOfFilesCreated = numberOfFilesCreated;
    }

    @Override
    public Future<String> getFutureMd5() {
        return futureMd5;
    }

    @Override
    public int getNumberOfFilesCreated() {
        return numberOfFilesCreated;
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }

}
