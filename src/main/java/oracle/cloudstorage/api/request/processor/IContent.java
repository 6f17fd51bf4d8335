package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;

import oracle.cloudstorage.api.cipher.CryptoUtils;

/**
 * The body of a request.
 */
public interface IContent {

    /**
     * @return true once the body was prepared for sending, until it is reset
     */
    boolean hasBeenRead();

    /**
     * Rewinds the body for another attempt.
     *
     * @return false when the stream cannot be rewound
     */
    boolean reset();

    void close() throws IOException;

    long getNumberOfBytesRead();

    /**
     * @return the hex MD5 of the bytes sent, done once they all were
     */
    Future<String> getFutureMd5();

    /**
     * @return the body stream when it computes a digest, else null
     */
    CryptoUtils.DigestInputStream getDigestInputStream();

    IContent prepareForRead();

    /**
     * Writes the whole body to the stream and closes it.
     */
    void streamTo(OutputStream out) throws IOException;

}
