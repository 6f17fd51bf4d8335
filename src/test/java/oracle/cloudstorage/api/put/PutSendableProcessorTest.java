/*
 * Checks what an authenticated session with an RSA envelope cipher does around uploads. After an
 * encrypted put, the tests expect a digest post; that post is repeated when its reply's timestamp
 * is not later than the put's. A post that keeps getting 404 is expected to be tried five times,
 * after which the object is deleted. A third test checks that an extract-archive put asks for XML
 * and reads the count, status, message and failed names from that reply. Each test sets the
 * recorder's hook to see or rewrite the responses the session gets.
 */
package oracle.cloudstorage.api.put;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.ServiceTestSupport;
import oracle.cloudstorage.api.cipher.RSAEnvelopeCipher;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.session.SessionBuilder;
import oracle.cloudstorage.api.session.SessionJobsTest;

import org.junit.Before;
import org.junit.Test;

/**
 * The digest post after an encrypted upload, and the archive reply.
 */
public class PutSendableProcessorTest extends ServiceTestSupport {

    /**
     * Made afresh before each test; hooks read its sent list and counts while requests are in
     * flight.
     */
    private Recorder recorder;

    private ISession session;

    @Before
    public void authenticate() throws Exception {
        recorder = new Recorder();
        // The recorder is the sender, so the auth request and every later request of this session
        // pass through it.
        session = authenticated(new SessionBuilder().sender(recorder).cipher(new RSAEnvelopeCipher())
            .cipherKeys(keyPair(0)), authUrl);
        session.put().container("digests").send();
        // Drops the auth and container requests, so the counts asserted below cover only what a
        // test sends.
        recorder.sent.clear();
    }

    private IPutObjectReply putEncrypted(final String object) throws Exception {
        // Every test that counts posts goes through this encrypted put of an 11-byte text.
        return session.put().container("digests").object(object).encrypt().data(in("secret data")).send();
    }

    @Test
    public void digestIsPostedAgainUntilThePostIsLaterThanThePut() throws Exception {
        // A one-element array lets the lambda store the put's timestamp, since a captured local
        // must be effectively final.
        final String[] putTimestamp = new String[1];
        recorder.hook = (sendable, service) -> {
            // The hook sees every response. The first is the put's, whose timestamp is kept. While
            // exactly one post is recorded, the reply's timestamp list is changed in place, so
            // only the second post looks later.
            final IResponse response = service.get();
            final List<Object> timestamp = response.getHeaders().get("x-last-modified-timestamp");
            if (putTimestamp[0] == null) {
                putTimestamp[0] = (String) timestamp.get(0);
            } else if (recorder.count("post") == 1) {
                // the first post seems no later than the put
                timestamp.set(0, putTimestamp[0]);
            }
            return response;
        };
        final IPutObjectReply reply = putEncrypted("late");
        assertEquals(Status.CREATED, reply.getStatus());
        // Two posts: the first is rejected for its timestamp and the second is accepted.
        assertEquals(2, recorder.count("post"));
        assertNotNull(reply.getHeader(Header.digest));
        // The head shows the same digest the reply carries, so the accepted post reached the
        // object.
        assertEquals(reply.getHeader(Header.digest),
            session.head().container("digests").object("late").send().getHeader(Header.digest));
    }

    @Test
    public void digestPostAnswered404IsRetriedThenTheObjectIsDeleted() throws Exception {
        // Only posts are faked as 404; the put, the delete and the later head reach the service.
        recorder.hook = (sendable, service) -> sendable.getMethod().name().equals("post")
            ? response(404, new HashMap<>()) : service.get();
        assertEquals(Status.NOT_FOUND, putEncrypted("lost").getStatus());
        // Five posts and then one delete, with the 404 given back as the put's status.
        assertEquals(5, recorder.count("post"));
        assertEquals(1, recorder.count("delete"));
        assertEquals(Status.NOT_FOUND, session.head().container("digests").object("lost").send().getStatus());
    }

    @Test
    public void archiveReplyTakesStatusAndBodyFromTheXmlAndListsTheErrors() throws Exception {
        // the object names under this path are too long for the service but one
        final String path = "digests/" + String.join("", Collections.nCopies(1010, "p"));
        // With a 1010-character segment, "a" gives a 1012-character name, under 1024.
        // "longer/than/allowed.txt" gives 1034 characters, and the test expects only that one to
        // be refused.
        final IExtractArchiveReply reply = session.put().container(path).archive("tar")
            .data(new ByteArrayInputStream(SessionJobsTest.tar("a", "fits", "longer/than/allowed.txt", "does not")))
            .send();
        // The archive put asks for an XML reply through Accept.
        assertEquals("text/xml", recorder.last().getHeaders().get(Header.accept));
        // Status and message are those the reply body reports for a partly failed extraction.
        assertEquals(Status.BAD_REQUEST, reply.getStatus());
        assertEquals("Some files could not be created.", reply.getMessage());
        assertEquals(1, reply.getNumberOfFilesCreated());
        // The expected key is the failed object's name without the container segment.
        assertEquals(Collections.singletonMap(path.substring("digests/".length()) + "/longer/than/allowed.txt",
            "400 Bad Request"), reply.getErrors());
    }

}
