/*
 * Contract of a session: its settings, its authentication state and one factory for each kind of
 * request. A caller authenticates first through auth(). On success that request calls
 * initKeepAlive, and the storage URL and token used by later requests belong to that
 * authentication. Each request factory returns the first stage of a fluent builder and may throw
 * InterruptedException. encrypt, decrypt and rotate serve objects stored with wrapped keys.
 */
package oracle.cloudstorage.api;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.concurrent.ExecutorService;

import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.auth.IAuthStrategy;
import oracle.cloudstorage.api.copy.ICopyRequestBuilder;
import oracle.cloudstorage.api.delete.IDeleteRequestBuilder;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.post.IPostRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.retry.IRetryStrategy;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * A session with the storage service: its settings, its authentication and the factories of its
 * requests.
 */
public interface ISession {

    ExecutorService getExecutor();

    void retry(IRetryStrategy retryStrategy);

    /**
     * Called by a successful auth request, so that its keep-alive strategy can re-authenticate.
     */
    void initKeepAlive(IAuthRequestBuilder authRequestBuilder);

    int getChunk();

    int getDefaultBuffer();

    String getStorageUrl();

    String getStorageToken();

    /**
     * The token as it may be logged, in place of getStorageToken.
     */
    String getMaskedStorageToken();

    long getReadTimeout();

    long getConnectTimeout();

    HttpProxyConfig getHttpProxyConfig();

    URLStreamHandlerConfig getURLStreamHandlerConfig();

    boolean isExpect100ContinueEnabled();

    IAuthStrategy getAuthStrategy();

    IResponse send(Logger userLogger, Marker marker, ISendable sendable);

    IProcessorFactory getProcessorFactory();

    IRetryStrategy getRetryStrategy();

    IRetryStrategy getKeepAliveRetryStrategy();

    /**
     * The first auth stage. Retry and keep-alive may be skipped: CloudStorageImpl starts at
     * keepAlive, and the example starts at url.
     */
    IAuthRequestBuilder.RetryStrategy auth();

    void skipAuth(String storageUrl);

    IDeleteRequestBuilder.RetryStrategy delete() throws InterruptedException;

    IGetRequestBuilder.RetryStrategy get() throws InterruptedException;

    IHeadRequestBuilder.RetryStrategy head() throws InterruptedException;

    IPostRequestBuilder.RetryStrategy post() throws InterruptedException;

    IPutRequestBuilder.RetryStrategy put() throws InterruptedException;

    ICopyRequestBuilder.RetryStrategy copy() throws InterruptedException;

    void validateCipher();

    InputStream encrypt(IPutRequestBuilder builder, InputStream unencrypted);

    InputStream decrypt(IGetObjectReply reply, InputStream encrypted);

    /**
     * @return a text telling why the keys could not be re-wrapped, or null on success
     */
    String rotate(Map headers, PrivateKey decryptionKey);

    /**
     * The example closes its plain session once the container exists, before building the
     * encrypting store.
     */
    void close();

}
