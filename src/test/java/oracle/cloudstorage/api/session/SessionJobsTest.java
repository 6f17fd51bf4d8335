/*
 * Runs each session job against the service: auth, skipped auth, put, get, head, post, delete,
 * copy, archive extraction and close. Most jobs use one session made before all tests, which also
 * creates the container "jobs". The tests give each object its own name, so they don't depend on
 * order. The put helper adds a color metadata header and a text/plain type that later tests check.
 * tar builds the small archives used here and by PutSendableProcessorTest.
 */
package oracle.cloudstorage.api.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.ServiceTestSupport;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.IllegalAuthStateException;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.auth.SendableAuthStrategy;
import oracle.cloudstorage.api.cipher.RSAEnvelopeCipher;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.put.IExtractArchiveReply;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.request.processor.StandardSender;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The low-level jobs, each through a session built as a user builds it.
 */
public class SessionJobsTest extends ServiceTestSupport {

    private static ISession session;

    @BeforeClass
    public static void createContainer() throws Exception {
        session = plainSession();
        // The 201 assertion needs the container to be new when the class starts.
        assertEquals(Status.CREATED, session.put().container("jobs").send().getStatus());
    }

    private static IPutObjectReply put(final String object, final String data) throws Exception {
        // Every object stored through here carries X-Object-Meta-Color red and Content-Type
        // text/plain, which the head, get, post and copy tests check.
        return session.put().header(Header.provide("X-Object-Meta-Color", "red"))
            .header(Header.contentType.provide("text/plain")).container("jobs").object(object).data(in(data)).send();
    }

    @Test
    public void sessionBuiltThroughEveryStageSendsExpect100ContinueOnPuts() throws Exception {
        // Sets a value at every builder stage, then enables Expect: 100-continue, which is the
        // stage the assertions look at.
        final ISession staged = authenticated(new SessionBuilder().sender(new StandardSender()).retry(new DefaultRetry())
            .httpProxyConfig(new HttpProxyConfig(null, 0)).connect(5, TimeUnit.SECONDS).read(5, TimeUnit.SECONDS)
            .chunk().buffer(1024).authenticator(new SendableAuthStrategy()).cipher(new RSAEnvelopeCipher())
            .cipherKeys(keyPair(0)).executor(Executors.newSingleThreadExecutor())
            .urlStreamHandlerConfig(new URLStreamHandlerConfig(null, null)).enableExpect100Continue(true), authUrl);
        assertEquals(Status.CREATED, staged.put().container("jobs").object("staged").data(in("staged data")).send()
            .getStatus());
        // Checked right after the put, before the get below sends another request.
        assertEquals("100-continue", lastRequestHeaders().getFirst("Expect"));
        // Reading the data back shows the put through this fully staged session stored it whole.
        assertEquals("staged data", text(staged.get().container("jobs").object("staged").send().getData()));
    }

    @Test
    public void authGivesStorageUrlAndAMaskedToken() throws Exception {
        final ISession fresh = new SessionBuilder().session();
        // retry and keepAlive are set too, so auth is checked with both present.
        final IAuthReply reply = fresh.auth().retry(new DefaultRetry())
            .keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED)).url(authUrl).user("acme", "dept", "alice")
            .password("secret").send();
        assertTrue(reply.isSuccessful());
        // The session keeps the storage URL and token from the auth reply.
        assertEquals(storageUrl, fresh.getStorageUrl());
        assertEquals(reply.getStorageToken(), fresh.getStorageToken());
        // The masked form must not contain the real token.
        assertFalse(fresh.getMaskedStorageToken().contains(reply.getStorageToken()));
    }

    @Test
    public void wrongPasswordGivesAnUnsuccessfulReply() throws Exception {
        final ISession fresh = new SessionBuilder().session();
        final IAuthReply reply = fresh.auth().url(authUrl).user("acme", "dept", "alice").password("wrong").send();
        // A failed auth comes back as a reply with status 401, not as an exception, and leaves the
        // session's token null.
        assertEquals(Status.UNAUTHORIZED, reply.getStatus());
        assertNull(fresh.getStorageToken());
    }

    @Test
    public void skipAuthRunsRequestsThatCarryTheirOwnCredentials() throws Exception {
        final ISession skipping = new SessionBuilder().session();
        // skipAuth gives the session its storage URL without getting a token.
        skipping.skipAuth(storageUrl);
        // Basic credentials are the Base64 of "user:password" for a user of the account.
        final String basic = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        // A request carrying its own Basic header is sent even though the session has no token.
        assertEquals(Status.CREATED, skipping.put().header(Header.basicAuthHeader.provide(basic)).container("skipped")
            .send().getStatus());
        try {
            // Without its own credentials the request fails; the IllegalAuthStateException arrives
            // as the cause of a RetryException.
            skipping.head().container("skipped").object("none").send();
            fail("a request without credentials needs an authenticated session");
        } catch (RetryException e) {
            assertTrue(e.getCause() instanceof IllegalAuthStateException);
        }
    }

    @Test
    public void putObjectStoresTheDataAndTellsItsMd5() throws Exception {
        final IPutObjectReply reply = put("put", "some data");
        assertEquals(Status.CREATED, reply.getStatus());
        // The ETag from the reply and the MD5 the client computed from the sent data agree.
        assertEquals(reply.getHeader(Header.eTag), reply.getFutureMd5().get());
        // "some data" is 9 ASCII characters, so 9 bytes.
        assertEquals(9, reply.getNumberOfBytesRead());
    }

    @Test
    public void getReturnsTheData() throws Exception {
        put("get", "data to get");
        // The get reply is closeable and is closed once its data has been read.
        try (IGetObjectReply reply = session.get().container("jobs").object("get").send()) {
            assertEquals("data to get", text(reply.getData()));
            assertEquals("text/plain", reply.getHeader(Header.contentType));
        }
    }

    @Test
    public void headReturnsTheMetadata() throws Exception {
        put("head", "data");
        final IReply reply = session.head().container("jobs").object("head").send();
        assertEquals(Status.OK, reply.getStatus());
        // The test reads the metadata header by its lowercase name, although the put sent it
        // capitalized.
        assertEquals("red", reply.getHeaders().get("x-object-meta-color"));
    }

    @Test
    public void postReplacesTheMetadata() throws Exception {
        put("post", "data");
        // The post sends only the shape metadata and expects 202.
        assertEquals(Status.ACCEPTED, session.post().header(Header.provide("X-Object-Meta-Shape", "round"))
            .container("jobs").object("post").send().getStatus());
        final IReply head = session.head().container("jobs").object("post").send();
        assertEquals("round", head.getHeaders().get("x-object-meta-shape"));
        // Color is gone: a post replaces all of an object's metadata rather than adding to it.
        assertNull(head.getHeaders().get("x-object-meta-color"));
    }

    @Test
    public void deleteRemovesTheObject() throws Exception {
        put("delete", "data");
        assertEquals(Status.NO_CONTENT, session.delete().container("jobs").object("delete").send().getStatus());
        // After the 204, a get of the same name gives 404.
        assertEquals(Status.NOT_FOUND, session.get().container("jobs").object("delete").send().getStatus());
    }

    @Test
    public void copyCopiesDataAndMetadata() throws Exception {
        put("copy source", "copied data");
        // The destination container must exist before the copy.
        session.put().container("copies").send();
        // The source is the container and object set first; destination takes the copy's container
        // and object name.
        assertEquals(Status.CREATED, session.copy().container("jobs").object("copy source")
            .destination("copies", "copy").send().getStatus());
        try (IGetObjectReply copy = session.get().container("copies").object("copy").send()) {
            assertEquals("copied data", text(copy.getData()));
            // Metadata travels with the copy.
            assertEquals("red", copy.getHeaders().get("x-object-meta-color"));
        }
    }

    @Test
    public void archiveIsExtractedIntoTheContainer() throws Exception {
        // Each file's path in the tar becomes the object name, so "dir/a.txt" keeps its directory
        // part.
        final IExtractArchiveReply reply = session.put().container("jobs").archive("tar")
            .data(new java.io.ByteArrayInputStream(tar("dir/a.txt", "first", "b.txt", "second"))).send();
        assertEquals(Status.CREATED, reply.getStatus());
        // Both files are created and no error entries come back.
        assertEquals(2, reply.getNumberOfFilesCreated());
        assertTrue(reply.getErrors().isEmpty());
        assertEquals("first", text(session.get().container("jobs").object("dir/a.txt").send().getData()));
    }

    @Test
    public void closeShutsTheExecutorDown() {
        final ISession fresh = new SessionBuilder().session();
        // The executor is taken before close so it can be checked afterwards.
        final ExecutorService executor = fresh.getExecutor();
        fresh.close();
        assertTrue(executor.isShutdown());
    }

    /**
     * @return a tar of the named files, each followed by its text
     */
    public static byte[] tar(final String... namesAndTexts) throws IOException {
        // Lays out a minimal tar. Each name and text pair gets a 512-byte header with the name at
        // offset 0, the size as 11 octal digits at offset 124 and type '0', a regular file, at
        // offset 156. The text follows, padded with zeros to a multiple of 512. Other header
        // fields stay zero. Arguments must come in pairs, or namesAndTexts[i + 1] goes past the
        // array. A name should fit the 100-byte name field.
        final ByteArrayOutputStream tar = new ByteArrayOutputStream();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            final byte[] header = new byte[512];
            final byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            final byte[] name = namesAndTexts[i].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, header, 0, name.length);
            // The 11 digits plus the zero left in the 12th byte fill the size field; "fits", 4
            // bytes long, is written as 00000000004.
            System.arraycopy(String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII), 0, header, 124, 11);
            header[156] = '0';
            tar.write(header);
            tar.write(data);
            // Pads to the next 512 boundary: 4 bytes get 508 zeros, while 512 bytes give (512 - 0)
            // % 512 = 0 and no padding.
            tar.write(new byte[(512 - data.length % 512) % 512]);
        }
        // Two zero blocks mark the end; tar("a", "fits") is 512 + 4 + 508 + 1024 = 2048 bytes in
        // all.
        tar.write(new byte[1024]);
        return tar.toByteArray();
    }

}
