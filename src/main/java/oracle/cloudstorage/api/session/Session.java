/*
 * Holds the configuration of one cloud storage client session and hands out request builders that
 * send through it. A session starts in building mode, where the protected setters guarded by
 * assertBuilding accept values, and SessionBuilder ends that mode with built(); from then on the
 * getters guarded by assertBuilt work and the guarded setters throw IllegalStateException. Each
 * request entry point waits on the auth strategy, then pairs a request builder with a processor
 * from the processor factory. send() checks authentication and then routes the finished request
 * through the ISender. The executor and cipher are created lazily on first use, and close() shuts
 * the executor down.
 */
package oracle.cloudstorage.api.session;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.AuthRequestBuilder;
import oracle.cloudstorage.api.auth.IAuthKeepAliveStrategy;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.auth.IAuthStrategy;
import oracle.cloudstorage.api.auth.IllegalAuthStateException;
import oracle.cloudstorage.api.auth.SendableAuthStrategy;
import oracle.cloudstorage.api.auth.SkipAuthStrategy;
import oracle.cloudstorage.api.cipher.ICipher;
import oracle.cloudstorage.api.cipher.RSAEnvelopeCipher;
import oracle.cloudstorage.api.copy.CopyRequestBuilder;
import oracle.cloudstorage.api.copy.ICopyRequestBuilder;
import oracle.cloudstorage.api.copy.ICopyRequestProcessor;
import oracle.cloudstorage.api.delete.DeleteRequestBuilder;
import oracle.cloudstorage.api.delete.IDeleteRequestBuilder;
import oracle.cloudstorage.api.delete.IDeleteRequestProcessor;
import oracle.cloudstorage.api.get.GetRequestBuilder;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.get.IGetRequestProcessor;
import oracle.cloudstorage.api.head.HeadRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestProcessor;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.post.IPostRequestBuilder;
import oracle.cloudstorage.api.post.IPostRequestProcessor;
import oracle.cloudstorage.api.post.PostRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestProcessor;
import oracle.cloudstorage.api.put.PutRequestBuilder;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.ISender;
import oracle.cloudstorage.api.request.processor.ProcessorFactory;
import oracle.cloudstorage.api.request.processor.StandardSender;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.text.Marker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session implements ISession {

    private static final Logger logger = LoggerFactory.getLogger(Session.class);

    /**
     * Sentinel for an unset timeout; isTimeoutSet treats every larger value, including 0 and
     * negatives, as configured.
     */
    public static final long MAX_NULL_TIMEOUT = Long.MIN_VALUE;

    /**
     * Volatile, so a thread reading the session sees the flag cleared once another thread has
     * called built(); it starts true in the default constructor and only built() clears it.
     */
    private volatile boolean building = true;

    /**
     * Used by send() for every request; setSender replaces it without a building check, so it can
     * change after built().
     */
    private ISender sender = new StandardSender();

    /**
     * Stays null until the builder sets it or getExecutor creates one; close() only acts when it
     * is non-null.
     */
    private ExecutorService executor = null;

    private IRetryStrategy retryStrategy = null;

    /**
     * Filled only by initKeepAlive, never by the builder.
     */
    private IRetryStrategy keepAliveRetryStrategy = null;

    private long readTimeout = MAX_NULL_TIMEOUT;

    private long connectTimeout = MAX_NULL_TIMEOUT;

    private HttpProxyConfig httpProxyConfig = null;

    private URLStreamHandlerConfig urlStreamHandlerConfig = null;

    /**
     * Bytes per chunk as passed from the builder; 0 by default, which is also what chunk() and
     * chunk(true) store, while chunk(false) stores -2.
     */
    private int chunk = 0;

    /**
     * Default buffer size 0x1_0000, that is 65536 bytes, unless the builder's buffer step sets
     * another.
     */
    private int buffer = 0x1_0000;

    private boolean expect100Continue = false;

    /**
     * Replaced through setAuthStrategy while building, or by skipAuth after building.
     */
    private IAuthStrategy authStrategy = new SendableAuthStrategy();

    /**
     * Null means no cipher was configured; encrypt reads this field directly, while getCipher
     * fills it with a default on demand.
     */
    private ICipher cipher = null;

    private IProcessorFactory processorFactory = new ProcessorFactory();

    /**
     * Prohibit construction. Session is constructed using a builder.
     */
    protected Session() {
        // Delegates with true, so a session made this way starts in building mode and accepts the
        // guarded setters.
        this(true);
    }

    /**
     *
     * @param building building mode
     */
    protected Session(final boolean building) {
        // Passing false creates a session that is already built, whose guarded setters throw at
        // once.
        this.building = building;
    }

    public void setExecutor(final ExecutorService executor) {
        assertBuilding();
        this.executor = executor;
    }

    @Override
    public synchronized ExecutorService getExecutor() {
        // The method is synchronized, so concurrent first callers share one cached thread pool
        // instead of each creating one.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    @Override
    public void retry(IRetryStrategy retryStrategy) {
        assertBuilding();
        this.retryStrategy = retryStrategy;
    }

    @Override
    public void initKeepAlive(IAuthRequestBuilder authRequestBuilder) {
        // Requires a built session, because getAuthStrategy below asserts it.
        final IAuthKeepAliveStrategy keepAlive = authRequestBuilder.getAuthKeepAlive();

        if (keepAlive == null) {
            logger.debug(Marker.auth.marker, "No {}.", IAuthKeepAliveStrategy.class);
            return;
        }

        // A null result leaves keepAliveRetryStrategy unchanged, as the trace message below
        // records.
        final IRetryStrategy keepAliveRetry = keepAlive.buildRetry(getAuthStrategy(), authRequestBuilder);

        if (keepAliveRetry == null) {
            logger.trace(Marker.auth.marker, "{} already initialized to {}.", IAuthKeepAliveStrategy.class, keepAlive);
            return;
        }

        // Validation runs before the field is assigned, so if it throws, the previous keep-alive
        // retry strategy stays in place.
        keepAlive.validate(this);

        keepAliveRetryStrategy = keepAliveRetry;
    }

    protected void setHttpProxyConfig(final HttpProxyConfig httpProxyConfig) {
        assertBuilding();
        this.httpProxyConfig = httpProxyConfig;
    }

    protected void setURLStreamHandlerConfig(final URLStreamHandlerConfig urlStreamHandlerConfig) {
        assertBuilding();
        this.urlStreamHandlerConfig = urlStreamHandlerConfig;
    }

    protected void setConnectTimeout(final long connectTimeoutMillis) {
        assertBuilding();
        this.connectTimeout = connectTimeoutMillis;
    }

    protected void setReadTimeout(final long readTimeoutMillis) {
        assertBuilding();
        this.readTimeout = readTimeoutMillis;
    }

    /**
     * No building check here, so the chunk size, like the buffer size below, can also be changed
     * after built().
     */
    protected final void setChunk(final int bytesPerChunk) {
        this.chunk = bytesPerChunk;
    }

    protected final void setBuffer(final int bufferByteArraySize) {
        this.buffer = bufferByteArraySize;
    }

    @Override
    public final int getChunk() {
        return chunk;
    }

    @Override
    public final int getDefaultBuffer() {
        return buffer;
    }

    protected IAuthReply getAuthReply() {
        // Goes through getAuthStrategy, so it throws IllegalStateException while the session is
        // still building.
        return getAuthStrategy().getReply();
    }

    @Override
    public String getStorageUrl() {
        assertBuilt();
        final IAuthReply authReply = getAuthReply();
        // Returns null rather than throwing when the auth strategy holds no reply; the token
        // getters below follow the same rule.
        return (authReply == null ? null : authReply.getStorageUrl());
    }

    @Override
    public String getStorageToken() {
        assertBuilt();
        final IAuthReply authReply = getAuthReply();
        return (authReply == null ? null : authReply.getStorageToken());
    }

    @Override
    public String getMaskedStorageToken() {
        assertBuilt();
        final IAuthReply authReply = getAuthReply();
        return (authReply == null ? null : authReply.getMaskedStorageToken());
    }

    /**
     *
     * @return read timeout in milliseconds
     */
    @Override
    public long getReadTimeout() {
        assertBuilt();
        // Milliseconds as converted by the builder; Long.MIN_VALUE when never set, which
        // isTimeoutSet reports as unset.
        return readTimeout;
    }

    /**
     *
     * @return connect timeout in milliseconds
     */
    @Override
    public long getConnectTimeout() {
        assertBuilt();
        return connectTimeout;
    }

    @Override
    public HttpProxyConfig getHttpProxyConfig() {
        return httpProxyConfig;
    }

    @Override
    public URLStreamHandlerConfig getURLStreamHandlerConfig() {
        return urlStreamHandlerConfig;
    }

    protected void setExpect100Continue(final boolean expect100Continue) {
        assertBuilding();
        this.expect100Continue = expect100Continue;
    }

    @Override
    public boolean isExpect100ContinueEnabled() {
        return expect100Continue;
    }

    protected final void setAuthStrategy(final IAuthStrategy authStrategy) {
        assertBuilding();
        this.authStrategy = authStrategy;
    }

    @Override
    public final IAuthStrategy getAuthStrategy() {
        assertBuilt();
        return authStrategy;
    }

    protected final void setCipher(final ICipher cipher) {
        assertBuilding();
        this.cipher = cipher;
    }

    protected final ICipher getCipher() {
        // Lazily installs an RSAEnvelopeCipher when none was configured; the builder's cipherKeys
        // step relies on this to attach a key pair even without a cipher step.
        if (cipher == null) {
            cipher = new RSAEnvelopeCipher();
        }
        return cipher;
    }

    protected final void setSender(final ISender sender) {
        this.sender = sender;
    }

    /**
     * Credentials are checked only when none of the storage user, storage token or basic auth
     * headers is present; in that case IllegalAuthStateException.validate inspects the current
     * auth reply, which needs a built session, before the configured sender does the work.
     */
    @Override
    public IResponse send(final Logger userLogger, final org.slf4j.Marker marker, final ISendable sendable) {

        // a valid auth reply is only required when the request carries no credentials of its own
        if (!sendable.getHeaders().containsKey(Header.storageUser)
            && !sendable.getHeaders().containsKey(Header.storageToken)
            && !sendable.getHeaders().containsKey(Header.basicAuthHeader))
            IllegalAuthStateException.validate(getAuthReply());
        return sender.send(userLogger, marker, sendable);
    }

    /**
     *
     * @return factory that creates request processors
     */
    @Override
    public IProcessorFactory getProcessorFactory() {
        assertBuilt();
        return processorFactory;
    }

    protected final void setRetryStrategy(final IRetryStrategy retryStrategy) {
        assertBuilding();
        // Writes the same field as retry(); both are allowed only while building.
        this.retryStrategy = retryStrategy;
    }

    @Override
    public final IRetryStrategy getRetryStrategy() {
        assertBuilt();
        return retryStrategy;
    }

    @Override
    public final IRetryStrategy getKeepAliveRetryStrategy() {
        // Null until initKeepAlive stores one.
        assertBuilt();
        return keepAliveRetryStrategy;
    }

    /**
     * Fluent setter returning this, allowed only while building.
     */
    public Session processorFactory(final IProcessorFactory processorFactory) {
        assertBuilding();
        this.processorFactory = processorFactory;
        return this;
    }

    @Override
    public IAuthRequestBuilder.RetryStrategy auth() {
        assertBuilt();
        // The builder gets no parent; root() binds it to this session and its current auth
        // strategy and returns the first step of the auth request chain.
        final IAuthRequestBuilder requestBuilder = new AuthRequestBuilder(null);
        final IAuthStrategy authStrategy = getAuthStrategy();
        return requestBuilder.root(this, authStrategy);
    }

    @Override
    public void skipAuth(final String storageUrl) {
        assertBuilt();
        // setAuthStrategy would throw here because the session is built, so the field is replaced
        // directly with a SkipAuthStrategy that has been handed the given storage URL.
        final SkipAuthStrategy strategy = new SkipAuthStrategy();
        strategy.skipAuth(storageUrl);
        this.authStrategy = strategy;
    }

    @Override
    public IDeleteRequestBuilder.RetryStrategy delete() throws InterruptedException {
        assertBuilt();
        // Blocks in the auth strategy's waitForAuth, which may throw InterruptedException, before
        // any request builder exists; get, head, post, put and copy follow the same three steps.
        getAuthStrategy().waitForAuth();
        final IDeleteRequestBuilder requestBuilder = new DeleteRequestBuilder(null);
        // The processor comes from getProcessorFactory, so a factory set through
        // processorFactory(...) while building decides which processor each request type uses.
        final IDeleteRequestProcessor processor = getProcessorFactory().createDelete();
        return requestBuilder.root(this, processor);
    }

    @Override
    public IGetRequestBuilder.RetryStrategy get() throws InterruptedException {
        assertBuilt();
        getAuthStrategy().waitForAuth();
        final IGetRequestBuilder requestBuilder = new GetRequestBuilder(null);
        final IGetRequestProcessor processor = getProcessorFactory().createGet();
        return requestBuilder.root(this, processor);
    }

    @Override
    public IHeadRequestBuilder.RetryStrategy head() throws InterruptedException {
        assertBuilt();
        getAuthStrategy().waitForAuth();
        final IHeadRequestBuilder requestBuilder = new HeadRequestBuilder(null);
        final IHeadRequestProcessor processor = getProcessorFactory().createHead();
        return requestBuilder.root(this, processor);
    }

    @Override
    public IPostRequestBuilder.RetryStrategy post() throws InterruptedException {
        assertBuilt();
        getAuthStrategy().waitForAuth();
        final IPostRequestBuilder requestBuilder = new PostRequestBuilder(null);
        final IPostRequestProcessor processor = getProcessorFactory().createPost();
        return requestBuilder.root(this, processor);
    }

    @Override
    public IPutRequestBuilder.RetryStrategy put() throws InterruptedException {
        assertBuilt();
        getAuthStrategy().waitForAuth();
        final IPutRequestBuilder requestBuilder = new PutRequestBuilder(null);
        final IPutRequestProcessor processor = getProcessorFactory().createPut();
        return requestBuilder.root(this, processor);
    }

    @Override
    public ICopyRequestBuilder.RetryStrategy copy() throws InterruptedException {
        assertBuilt();
        getAuthStrategy().waitForAuth();
        final ICopyRequestBuilder requestBuilder = new CopyRequestBuilder(null);
        final ICopyRequestProcessor processor = getProcessorFactory().createCopy();
        return requestBuilder.root(this, processor);
    }

    final void built() {
        assertBuilding();
        // Called by SessionBuilder.session(); a second call fails in assertBuilding.
        this.building = false;
    }

    protected final void assertBuilt() {
        if (building)
            throw new IllegalStateException("Expected session building to be complete.");
    }

    protected final void assertBuilding() {
        if (building)
            return;
        throw new IllegalStateException("Expected session building to be in progress.");
    }

    public static boolean isTimeoutSet(long timeout) {
        // Example: the unset default Long.MIN_VALUE gives false, while 0 or 30000 gives true.
        return timeout > MAX_NULL_TIMEOUT;
    }

    @Override
    public void validateCipher() {
        // Uses getCipher, so validation runs against a default RSAEnvelopeCipher when no cipher
        // was configured.
        getCipher().validate();
    }

    @Override
    public InputStream encrypt(final IPutRequestBuilder builder, final InputStream unencrypted) {
        // Pass-through when the put builder opts out of cryptography, when no cipher has been set
        // or lazily created, or when the cipher holds no key pair; the field is read directly, so
        // no default cipher is created here.
        if (builder.skipCryptography() || cipher == null || cipher.getKeyPair() == null)
            return unencrypted;
        // The cipher receives the outgoing request's header Map, which is the package's own header
        // type rather than java.util.Map.
        final Map headers = builder.getSendable().getHeaders();
        return cipher.encrypt(headers, unencrypted);
    }

    @Override
    public InputStream decrypt(final IGetObjectReply reply, final InputStream encrypted) {
        // Unlike encrypt, this always goes through getCipher and so creates the default cipher
        // when none exists.
        final ICipher cipher = getCipher();
        return cipher.decrypt(reply, encrypted);
    }

    @Override
    public String rotate(final Map headers, final PrivateKey decryptionKey) {
        return getCipher().rotate(headers, decryptionKey);
    }

    @Override
    public void close() {
        // Nothing to shut down if no executor was ever set or requested.
        if (executor == null)
            return;
        // shutdown() lets already submitted tasks run but does not wait for them, and it applies
        // equally to an executor supplied through the builder.
        executor.shutdown();
    }

    @Override
    public String toString() {
        // getAuthReply asserts the session is built, so toString during building throws
        // IllegalStateException.
        final IAuthReply authReply = getAuthReply();
        return "Session: " + (authReply == null ? "unauthenticated" : authReply.getStorageUrl());
    }

}
