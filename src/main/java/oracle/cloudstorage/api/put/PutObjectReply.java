/*
 * Holds the reply to an object upload: the base reply plus the count of bytes read from the data
 * and the future hex MD5 of those bytes. It stays abstract because getDeleteObjectReply is left to
 * subclasses.
 */
package oracle.cloudstorage.api.put;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import oracle.cloudstorage.api.Reply;

/**
 * The processor that builds it tells which delete went before the upload.
 */
public abstract class PutObjectReply extends Reply implements IPutObjectReply {

    /**
     * Taken as given at construction; this class only stores it.
     */
    private final long numberOfBytesRead;

    private final Future<String> futureMd5;

    public PutObjectReply(final Map<String, List<Object>> headers, final int statusCode, final String message,
        final long numberOfBytesRead, final Future<String> futureMd5, final Context context) {
        super(headers, statusCode, message, context);
        this.numberOfBytesRead = numberOfBytesRead;
        this.futureMd5 = futureMd5;
    }

    @Override
    public long getNumberOfBytesRead() {
        return numberOfBytesRead;
    }

    @Override
    public Future<String> getFutureMd5() {
        return futureMd5;
    }

}
