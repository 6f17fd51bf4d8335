/*
 * Streams a request body to an output while counting its bytes and hashing them with MD5, then
 * completes a future with the hex digest once the input ends. setInputStream must come first,
 * because reset, close and streamTo dereference the stream. For a retry, reset rewinds a markable
 * stream to its start and clears the count, digest and read flag.
 */
package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import oracle.cloudstorage.api.cipher.CryptoUtils;

/**
 * A body read from a stream. A stream that supports mark can be rewound for a retry.
 */
public class Content implements IContent {

    private final int bufferSize;

    private final MessageDigest md5;

    private InputStream in;

    /**
     * reset swaps in a new future, so after a retry the future has to be fetched again.
     */
    private CompletableFuture<String> futureMd5 = new CompletableFuture<String>();

    private long numberOfBytesRead = 0;

    private boolean read = false;

    public Content(final int bufferSize) {
        this.bufferSize = bufferSize;
        try {
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the stream the body is read from.
     */
    public void setInputStream(final InputStream in) {
        this.in = in;
        if (in.markSupported()) {
            // A read limit of Integer.MAX_VALUE keeps the whole body rewindable, which for a
            // buffering stream can mean holding all of it in memory.
            in.mark(Integer.MAX_VALUE);
        }
    }

    @Override
    public boolean hasBeenRead() {
        return read;
    }

    @Override
    public boolean reset() {
        if (!in.markSupported()) {
            return false;
        }
        try {
            in.reset();
        } catch (IOException e) {
            // A failed rewind returns false and leaves the count, digest and flag as they were.
            return false;
        }
        read = false;
        numberOfBytesRead = 0;
        // Drops the partial digest of the failed attempt, so the retried MD5 covers only the bytes
        // sent again.
        md5.reset();
        futureMd5 = new CompletableFuture<String>();
        return true;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public long getNumberOfBytesRead() {
        return numberOfBytesRead;
    }

    @Override
    public Future<String> getFutureMd5() {
        return futureMd5;
    }

    @Override
    public CryptoUtils.DigestInputStream getDigestInputStream() {
        return (in instanceof CryptoUtils.DigestInputStream) ? (CryptoUtils.DigestInputStream) in : null;
    }

    @Override
    public IContent prepareForRead() {
        read = true;
        return this;
    }

    @Override
    public void streamTo(final OutputStream out) throws IOException {
        final byte[] buffer = new byte[bufferSize];
        // try-with-resources closes the target even when reading or writing fails; in that case
        // the future stays incomplete.
        try (OutputStream target = out) {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                target.write(buffer, 0, n);
                md5.update(buffer, 0, n);
                // Each read adds at most bufferSize bytes; with a buffer of 8192, a 20000-byte
                // body can arrive as 8192, 8192 and 3616.
                numberOfBytesRead += n;
            }
        }
        // Reached only after the loop and the close succeed.
        futureMd5.complete(CryptoUtils.byteArrayToHexString(md5.digest()));
    }

}
