/*
 * Fluent stages for the settings of a new session, in a fixed order: sender, retry, proxy, the two
 * timeouts, chunking, buffer, auth strategy, cipher, key pair, executor, stream handler, Expect:
 * 100-continue, and finally session(). Each setter returns the following stage, and each stage
 * extends the one after it. A caller can therefore skip ahead, but cannot go back or set one
 * setting twice. CloudStorageImpl, for example, goes from httpProxyConfig to connect to read and
 * then straight to session().
 */
package oracle.cloudstorage.api;

import java.security.KeyPair;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.auth.IAuthStrategy;
import oracle.cloudstorage.api.cipher.ICipher;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.request.processor.ISender;
import oracle.cloudstorage.api.retry.IRetryStrategy;

/**
 * The stages of building a session. Each stage extends the next, so any stage may be skipped.
 */
public interface ISessionBuilder {

    interface Sender extends RetryStrategy {
        RetryStrategy sender(ISender sender);
    }

    interface RetryStrategy extends SessionHttpProxyConfig {
        SessionHttpProxyConfig retry(IRetryStrategy retryStrategy);
    }

    interface SessionHttpProxyConfig extends ConnectTimeout {
        ConnectTimeout httpProxyConfig(HttpProxyConfig httpProxyConfig);
    }

    interface ConnectTimeout extends ReadTimeout {
        /**
         * The unit goes with the value; CloudStorageImpl passes config values in milliseconds.
         */
        ReadTimeout connect(long timeout, TimeUnit units);
    }

    interface ReadTimeout extends Chunk {
        Chunk read(long timeout, TimeUnit units);
    }

    interface Chunk extends Buffer {
        Buffer chunk();

        Buffer chunk(boolean chunk);

        Buffer chunk(int bytesPerChunk);
    }

    interface Buffer extends Auth {
        Auth buffer(int bufferByteArraySize);
    }

    interface Auth extends Cipher {
        Cipher authenticator(IAuthStrategy authStrategy);
    }

    interface Cipher extends CipherKeyPair {
        CipherKeyPair cipher(ICipher cipher);
    }

    interface CipherKeyPair extends Executor {
        Executor cipherKeys(KeyPair keyPair);
    }

    interface Executor extends SessionURLStreamHandlerConfig {
        SessionURLStreamHandlerConfig executor(ExecutorService executor);
    }

    interface SessionURLStreamHandlerConfig extends Expect {
        Expect urlStreamHandlerConfig(URLStreamHandlerConfig urlStreamHandlerConfig);
    }

    interface Expect extends Session {
        Session enableExpect100Continue(boolean enable);
    }

    interface Session {
        /**
         * The end of every chain; any stage reaches it through inheritance.
         */
        ISession session();
    }

}
