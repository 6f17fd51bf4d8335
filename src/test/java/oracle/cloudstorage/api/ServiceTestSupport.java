/*
 * Gives test classes a storage server that is started before the class and stopped after it, plus
 * the helpers the tests share. The server is reached only by reflection, because a class in the
 * unnamed package cannot be named from a package. The helpers cover the server URLs, two cached
 * RSA key pairs, sessions authenticated as alice, stream conversions, a raw reader that bypasses
 * the client, a made-up response, and a sender that records what it sends.
 */
package oracle.cloudstorage.api;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import com.sun.net.httpserver.Headers;

import oracle.cloudstorage.api.request.processor.AbstractResponse;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.ISender;
import oracle.cloudstorage.api.request.processor.StandardSender;
import oracle.cloudstorage.api.session.SessionBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Starts the stand-in service (stubs/StorageServer.java, which has no package) for a test class.
 */
public abstract class ServiceTestSupport {

    /**
     * The service name "acme-dept" matches the account, department and user that authenticated
     * passes as "acme", "dept" and "alice".
     */
    public static final String ACCOUNT = "acme-dept";

    /**
     * Typed as Object because the server class is known only through reflection.
     */
    protected static Object server;

    protected static String authUrl;

    protected static String storageUrl;

    private static final KeyPair[] keyPairs = new KeyPair[2];

    @BeforeClass
    public static void startService() throws Exception {
        // A one-hour token lifetime (3,600,000 ms) keeps tokens valid for the whole test class.
        server = start(3_600_000L);
        authUrl = authUrl(server);
        storageUrl = authUrl.replace("/auth/v1.0", "/v1/" + ACCOUNT);
    }

    @AfterClass
    public static void stopService() throws Exception {
        stop(server);
    }

    protected static Object start(final long tokenLifetimeMillis) throws Exception {
        // Passes 0 as the port argument and reads the actual port back through getPort; two
        // accounts are set up, "acme-dept" and "other-dept", each with user alice and its own
        // password.
        return Class.forName("StorageServer").getConstructor(int.class, long.class, String[].class)
            .newInstance(0, tokenLifetimeMillis, new String[] {ACCOUNT + ":alice:secret", "other-dept:alice:other"});
    }

    protected static String authUrl(final Object service) throws Exception {
        return "http://127.0.0.1:" + service.getClass().getMethod("getPort").invoke(service) + "/auth/v1.0";
    }

    protected static void stop(final Object service) throws Exception {
        service.getClass().getMethod("stop").invoke(service);
    }

    protected static Headers lastRequestHeaders() throws Exception {
        // Reads the server's public field reflectively; it holds the headers of whichever request
        // arrived last.
        return (Headers) server.getClass().getField("lastRequestHeaders").get(server);
    }

    /**
     * Generating a 2048-bit RSA pair is slow, so each index is made at most once and then shared
     * by every test class; only indexes 0 and 1 exist.
     */
    protected static synchronized KeyPair keyPair(final int i) throws Exception {
        if (keyPairs[i] == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPairs[i] = generator.generateKeyPair();
        }
        return keyPairs[i];
    }

    /**
     * @return the built session, authenticated as alice
     */
    protected static ISession authenticated(final ISessionBuilder.Session builder, final String url) throws Exception {
        final ISession session = builder.session();
        // The assertion makes a failed login stop the test here rather than in a later request.
        assertTrue(session.auth().url(url).user("acme", "dept", "alice").password("secret").send().isSuccessful());
        return session;
    }

    protected static ISession plainSession() throws Exception {
        return authenticated(new SessionBuilder(), authUrl);
    }

    protected static InputStream in(final String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String text(final InputStream in) throws IOException {
        // Closes the caller's stream after reading it to the end and decoding it as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return the bytes the service holds for the object, as they are
     */
    protected static byte[] stored(final ISession session, final String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(storageUrl + "/" + path).openConnection();
        // Sends only the session's storage token through HttpURLConnection, so the bytes are
        // exactly what the server holds, with no decryption.
        connection.setRequestProperty("X-Auth-Token", session.getStorageToken());
        try (InputStream stream = connection.getInputStream()) {
            return stream.readAllBytes();
        }
    }

    /**
     * @return the custom metadata headers of a reply
     */
    protected static oracle.cloudstorage.api.header.Map meta(final IReply reply) {
        final oracle.cloudstorage.api.header.Map meta = new oracle.cloudstorage.api.header.Map();
        reply.getHeaders().forEach((name, value) -> {
            // Keeps only names with the lowercase prefix, so only headers whose names arrive in
            // lowercase are collected.
            if (name.startsWith("x-object-meta-")) {
                meta.put(name, value);
            }
        });
        return meta;
    }

    /**
     * A response made up by a test, with no body.
     */
    protected static IResponse response(final int status, final Map<String, List<Object>> headers) {
        // Both getInputStream and getFutureMd5 return null and close does nothing, so this
        // response suits only code that reads status and headers.
        return new AbstractResponse() {
            public int getStatus() {
                return status;
            }

            public Map<String, List<Object>> getHeaders() {
                return headers;
            }

            public InputStream getInputStream() {
                return null;
            }

            public Future<String> getFutureMd5() {
                return null;
            }

            public void close() {
            }
        };
    }

    /**
     * Sends through StandardSender and records what it sends; a test's hook may answer instead, or
     * change the answer.
     */
    public static class Recorder implements ISender {

        public final List<ISendable> sent = new ArrayList<ISendable>();

        /**
         * By default the hook calls the real sender; a test can replace it to answer on its own or
         * to change the real answer.
         */
        public BiFunction<ISendable, Supplier<IResponse>, IResponse> hook = (sendable, service) -> service.get();

        private final StandardSender sender = new StandardSender();

        @Override
        public IResponse send(final Logger logger, final Marker marker, final ISendable sendable) {
            // Recording happens before the hook runs, so sends that the hook answers are counted
            // too.
            sent.add(sendable);
            return hook.apply(sendable, () -> sender.send(logger, marker, sendable));
        }

        public ISendable last() {
            return sent.get(sent.size() - 1);
        }

        public long count(final String method) {
            // Counts by HTTP method name, ignoring case, so "put" and "PUT" match the same sends.
            return sent.stream().filter(s -> s.getMethod().name().equalsIgnoreCase(method)).count();
        }

    }

}
