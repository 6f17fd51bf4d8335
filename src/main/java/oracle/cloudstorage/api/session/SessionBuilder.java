/*
 * Builds a Session through a staged fluent chain that writes into one Session instance created up
 * front. Each nested step class sets one option and returns the next step. Every step except the
 * last extends the step after it, so a caller can skip stages by calling a later method directly;
 * the chain runs from sender through retry, proxy, timeouts, chunk, buffer, auth, cipher, keys,
 * executor, URL handler and Expect to the final session step. The top-level methods start the
 * chain at any stage by delegating to a new step object. session() ends building, so the shared
 * Session is handed out once and a second call throws IllegalStateException.
 */
package oracle.cloudstorage.api.session;

import java.security.KeyPair;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.ISessionBuilder;
import oracle.cloudstorage.api.auth.IAuthStrategy;
import oracle.cloudstorage.api.cipher.ICipher;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.request.processor.ISender;
import oracle.cloudstorage.api.retry.IRetryStrategy;

public class SessionBuilder implements ISessionBuilder.Sender {

    // fully qualified, since the nested builder step class Session shadows the name
    private final oracle.cloudstorage.api.session.Session session;

    /**
     * The protected Session constructor is reachable because both classes share a package; it
     * starts the session in building mode.
     */
    public SessionBuilder() {
        this(new oracle.cloudstorage.api.session.Session());
    }

    /**
     * Lets a subclass supply its own Session, which must still be in building mode for the guarded
     * setters to accept values.
     */
    protected SessionBuilder(final oracle.cloudstorage.api.session.Session session) {
        this.session = session;
    }

    /**
     *
     * @return builder for sender
     */
    protected Sender createSenderBuilder() {
        return new Sender();
    }

    /**
     * Steps are inner classes, so all of them write to the enclosing builder's single session
     * field.
     */
    private class Sender extends RetryStrategy implements ISessionBuilder.Sender {

        @Override
        public ISessionBuilder.RetryStrategy sender(final ISender sender) {
            session.setSender(sender);
            return new RetryStrategy();
        }

    }

    private class RetryStrategy extends SessionHttpProxyConfig implements ISessionBuilder.RetryStrategy {

        @Override
        public ISessionBuilder.SessionHttpProxyConfig retry(final IRetryStrategy retryStrategy) {
            session.setRetryStrategy(retryStrategy);
            return new SessionHttpProxyConfig();
        }

    }

    private class SessionHttpProxyConfig extends ConnectTimeout implements ISessionBuilder.SessionHttpProxyConfig {

        @Override
        public ISessionBuilder.ConnectTimeout httpProxyConfig(HttpProxyConfig httpProxyConfig) {
            session.setHttpProxyConfig(httpProxyConfig);
            return new ConnectTimeout();
        }

    }

    private class ConnectTimeout extends ReadTimeout implements ISessionBuilder.ConnectTimeout {

        @Override
        public ISessionBuilder.ReadTimeout connect(final long timeout, final TimeUnit units) {
            // TimeUnit.toMillis truncates: connect(30, SECONDS) stores 30000, while 500
            // MICROSECONDS stores 0, which isTimeoutSet still counts as set.
            final long connectTimeoutMillis = units.toMillis(timeout);
            session.setConnectTimeout(connectTimeoutMillis);
            return new ReadTimeout();
        }

    }

    private class ReadTimeout extends Chunk implements ISessionBuilder.ReadTimeout {

        @Override
        public ISessionBuilder.Chunk read(final long timeout, final TimeUnit units) {
            // Same conversion as connect, stored as the read timeout in milliseconds.
            final long readTimeoutMillis = units.toMillis(timeout);
            session.setReadTimeout(readTimeoutMillis);
            return new Chunk();
        }

    }

    private class Chunk extends Buffer implements ISessionBuilder.Chunk {

        @Override
        public ISessionBuilder.Buffer chunk() {
            return chunk(true);
        }

        @Override
        public ISessionBuilder.Buffer chunk(boolean chunk) {
            // chunk() and chunk(true) store 0, the session's default, while chunk(false) stores
            // -2; chunk(int) stores its argument as given.
            final int chunkSize = (chunk ? 0 : -2);
            return chunk(chunkSize);
        }

        @Override
        public ISessionBuilder.Buffer chunk(int bytesPerChunk) {
            session.setChunk(bytesPerChunk);
            return new Buffer();
        }

    }

    private class Buffer extends Auth implements ISessionBuilder.Buffer {

        @Override
        public ISessionBuilder.Auth buffer(final int bufferByteArraySize) {
            session.setBuffer(bufferByteArraySize);
            return new Auth();
        }

    }

    private class Auth extends Cipher implements ISessionBuilder.Auth {

        @Override
        public ISessionBuilder.Cipher authenticator(final IAuthStrategy authStrategy) {
            session.setAuthStrategy(authStrategy);
            return new Cipher();
        }

    }

    private class Cipher extends Cryptography implements ISessionBuilder.Cipher {

        @Override
        public ISessionBuilder.CipherKeyPair cipher(final ICipher cipher) {
            // The cipher stored here is the one the next step's cipherKeys attaches keys to.
            session.setCipher(cipher);
            return new Cryptography();
        }

    }

    private class Cryptography extends Executor implements ISessionBuilder.CipherKeyPair {

        @Override
        public ISessionBuilder.Executor cipherKeys(KeyPair keyPair) {
            // If no cipher step ran, getCipher creates a default RSAEnvelopeCipher, so the key
            // pair always has a cipher to go to; Session.encrypt only encrypts once a cipher
            // holding a key pair exists.
            final ICipher cipher = session.getCipher();
            cipher.setKeyPair(keyPair);
            return new Executor();
        }

    }

    private class Executor extends SessionURLStreamHandlerConfig implements ISessionBuilder.Executor {

        @Override
        public ISessionBuilder.SessionURLStreamHandlerConfig executor(final ExecutorService executor) {
            // An executor given here is shut down by Session.close just like a lazily created one.
            session.setExecutor(executor);
            return new SessionURLStreamHandlerConfig();
        }

    }

    private class SessionURLStreamHandlerConfig extends Expect implements ISessionBuilder.SessionURLStreamHandlerConfig {

        @Override
        public ISessionBuilder.Expect urlStreamHandlerConfig(URLStreamHandlerConfig urlStreamHandlerConfig) {
            session.setURLStreamHandlerConfig(urlStreamHandlerConfig);
            return new Expect();
        }

    }

    private class Expect extends Session implements ISessionBuilder.Expect {

        @Override
        public ISessionBuilder.Session enableExpect100Continue(boolean enable) {
            session.setExpect100Continue(enable);
            return new Session();
        }

    }

    /**
     * Shadows the outer Session type inside SessionBuilder, which is why the field uses the fully
     * qualified name.
     */
    private class Session implements ISessionBuilder.Session {

        @Override
        public final ISession session() {
            // Routes to the outer session() so that built() runs; calling it a second time fails
            // there.
            return SessionBuilder.this.session();
        }

    }

    @Override
    public ISessionBuilder.RetryStrategy sender(final ISender sender) {
        // Each top-level method creates a throwaway step and calls it, so the builder itself
        // offers every stage as a starting point.
        return new Sender().sender(sender);
    }

    @Override
    public ISessionBuilder.SessionHttpProxyConfig retry(final IRetryStrategy retryStrategy) {
        return new RetryStrategy().retry(retryStrategy);
    }

    @Override
    public ISessionBuilder.ConnectTimeout httpProxyConfig(HttpProxyConfig httpProxyConfig) {
        return new SessionHttpProxyConfig().httpProxyConfig(httpProxyConfig);
    }

    @Override
    public ISessionBuilder.ReadTimeout connect(final long timeout, final TimeUnit units) {
        return new ConnectTimeout().connect(timeout, units);
    }

    @Override
    public ISessionBuilder.Chunk read(final long timeout, final TimeUnit units) {
        return new ReadTimeout().read(timeout, units);
    }

    @Override
    public ISessionBuilder.Buffer chunk() {
        return new Chunk().chunk();
    }

    @Override
    public ISessionBuilder.Buffer chunk(boolean chunk) {
        return new Chunk().chunk(chunk);
    }

    @Override
    public ISessionBuilder.Buffer chunk(int bytesPerChunk) {
        return new Chunk().chunk(bytesPerChunk);
    }

    @Override
    public ISessionBuilder.Auth buffer(final int bufferByteArraySize) {
        return new Buffer().buffer(bufferByteArraySize);
    }

    @Override
    public ISessionBuilder.Cipher authenticator(final IAuthStrategy authStrategy) {
        return new Auth().authenticator(authStrategy);
    }

    @Override
    public ISessionBuilder.CipherKeyPair cipher(final ICipher cipher) {
        return new Cipher().cipher(cipher);
    }

    @Override
    public ISessionBuilder.Executor cipherKeys(KeyPair keyPair) {
        return new Cryptography().cipherKeys(keyPair);
    }

    @Override
    public ISessionBuilder.SessionURLStreamHandlerConfig executor(final ExecutorService executorService) {
        return new Executor().executor(executorService);
    }

    @Override
    public ISessionBuilder.Expect urlStreamHandlerConfig(URLStreamHandlerConfig urlStreamHandlerConfig) {
        return new SessionURLStreamHandlerConfig().urlStreamHandlerConfig(urlStreamHandlerConfig);
    }

    @Override
    public ISessionBuilder.Session enableExpect100Continue(boolean enable) {
        return new Expect().enableExpect100Continue(enable);
    }

    @Override
    public final ISession session() {
        // built() takes the shared session out of building mode and throws IllegalStateException
        // if that already happened, so one builder yields one session; later step calls whose
        // setters check building throw as well.
        session.built();
        return session;
    }

}
