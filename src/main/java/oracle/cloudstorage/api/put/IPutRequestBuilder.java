package oracle.cloudstorage.api.put;

import java.io.InputStream;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;

/**
 * Builds a put: of a container, of an object, or of an archive extracted into a container.
 */
public interface IPutRequestBuilder extends IRequestBuilder {

    interface RetryStrategy extends IRequestBuilder.RetryStrategy<Container> {
    }

    /**
     * Sending here creates the container.
     */
    interface Container extends Send<IPutContainerReply> {
        Upload object(String object);

        Data<IExtractArchiveReply> archive(String format);
    }

    interface Upload extends Data<IPutObjectReply> {
        /**
         * Encrypts the data with the session's cipher.
         */
        Data<IPutObjectReply> encrypt();
    }

    interface Data<R> {
        Send<R> data(InputStream in);
    }

    RetryStrategy root(ISession session, IPutRequestProcessor processor);

    /**
     * @return true unless encrypt() was called
     */
    boolean skipCryptography();

    boolean isExpect100ContinueEnabled();

}
