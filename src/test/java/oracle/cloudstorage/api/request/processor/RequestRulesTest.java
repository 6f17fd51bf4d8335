/*
 * Checks rules a session applies to every send. A DefaultRetry repeats a request on listed
 * statuses or exceptions until attempts or time run out. It resends a body only if the stream can
 * be rewound. A keep-alive strategy renews an expired token on 401. Session defaults fill the
 * token, Accept and timeout values the caller left unset. Log events and toString hide tokens,
 * passwords and Basic credentials. Requests go through a Recorder whose hook can return a faked
 * response instead of asking the service.
 */
package oracle.cloudstorage.api.request.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.ServiceTestSupport;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.session.SessionBuilder;

import org.junit.Before;
import org.junit.Test;

/**
 * Retry, keep-alive re-authentication, and what a Sendable carries and logs.
 */
public class RequestRulesTest extends ServiceTestSupport {

    /**
     * Made afresh for each test; hooks read sent.size() to tell which attempt they answer.
     */
    private Recorder recorder;

    private ISession session;

    @Before
    public void authenticate() throws Exception {
        recorder = new Recorder();
        session = authenticated(new SessionBuilder().sender(recorder).connect(7, TimeUnit.SECONDS)
            .read(9, TimeUnit.SECONDS), authUrl);
        // Clearing drops the auth request, so sent.size() counts only a test's own attempts.
        recorder.sent.clear();
    }

    private static DefaultRetry retry(final int maxAttempts) {
        // Retries on a 503 answer or a SocketTimeoutException, with at most maxAttempts sends in
        // all: retry(3) gives three sends below, not four.
        final DefaultRetry retry = new DefaultRetry();
        retry.retryOn(Status.SERVICE_UNAVAILABLE);
        retry.retryOn(SocketTimeoutException.class);
        retry.setMaxAttempts(maxAttempts);
        return retry;
    }

    /**
     * The first failures requests are answered 503 by the test.
     */
    private void unavailable(final int failures) {
        // The request is recorded before the hook runs, so sent.size() includes the current
        // attempt. With failures 2, the first and second sends get 503 and the third reaches the
        // service. Integer.MAX_VALUE fails every send.
        recorder.hook = (sendable, service) -> recorder.sent.size() <= failures ? response(503, new HashMap<>())
            : service.get();
    }

    @Test
    public void listedStatusIsRetriedUntilTheServiceAnswers() throws Exception {
        unavailable(2);
        // Two 503 answers and then success fit within three attempts.
        assertEquals(Status.CREATED, session.put().retry(retry(3)).container("retried").send().getStatus());
        assertEquals(3, recorder.sent.size());
    }

    @Test
    public void lastReplyIsReturnedWhenAttemptsRunOut() throws Exception {
        unavailable(Integer.MAX_VALUE);
        // When all three attempts get 503, the last reply is returned rather than an exception.
        assertEquals(Status.SERVICE_UNAVAILABLE, session.put().retry(retry(3)).container("never").send().getStatus());
        assertEquals(3, recorder.sent.size());
    }

    @Test
    public void retriesEndingOnAnExceptionThrowItAsTheCause() throws Exception {
        // Every attempt throws the timeout wrapped in a RuntimeException; the three sends show it
        // is still retried as a listed exception.
        recorder.hook = (sendable, service) -> {
            throw new RuntimeException(new SocketTimeoutException("too slow"));
        };
        try {
            session.head().retry(retry(3)).container("slow").object("o").send();
            fail("the last attempt failed");
        } catch (RetryException e) {
            // The RetryException's cause is the RuntimeException from the last attempt, and the
            // timeout is that exception's cause.
            assertTrue(e.getCause().getCause() instanceof SocketTimeoutException);
        }
        assertEquals(3, recorder.sent.size());
    }

    @Test
    public void noAttemptStartsPastTheMaxElapsedTime() throws Exception {
        unavailable(Integer.MAX_VALUE);
        final DefaultRetry retry = retry(10);
        // Ten attempts would be allowed, so the 250 ms limit is what ends the run here.
        retry.setMaxElapsedTime(250, TimeUnit.MILLISECONDS);
        session.put().retry(retry).container("late").send();
        // waits of 100 ms, then 200 ms would pass 250 ms
        assertEquals(2, recorder.sent.size());
    }

    /**
     * The first put is answered 503 after its body was sent.
     */
    private String putAfterA503(final java.io.InputStream data) throws Exception {
        // The container is made first so the put of "o" can succeed once the hook lets it through.
        session.put().container("bodies").send();
        // Cleared again so that sent.size() is 1 for the first object put.
        recorder.sent.clear();
        recorder.hook = (sendable, service) -> {
            if (recorder.sent.size() > 1) {
                return service.get();
            }
            try {
                // Reading the whole content to a null stream consumes it as a real send would, so
                // a second attempt needs the stream rewound to send the data again.
                sendable.getContent().prepareForRead().streamTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return response(503, new HashMap<>());
        };
        // String.valueOf gives the status's enum name, which the tests compare as text.
        return String.valueOf(session.put().retry(retry(3)).container("bodies").object("o").data(data).send()
            .getStatus());
    }

    @Test
    public void bodyIsSentAgainOnlyWhenItCanBeRewound() throws Exception {
        // A ByteArrayInputStream supports mark, so the body is sent again and the stored object
        // holds the full text.
        assertEquals("CREATED", putAfterA503(new ByteArrayInputStream("rewound".getBytes())));
        assertEquals("rewound", text(session.get().container("bodies").object("o").send().getData()));
        // This wrapper reports markSupported false, so the consumed body can't be replayed.
        final FilterInputStream once = new FilterInputStream(new ByteArrayInputStream("once".getBytes())) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
        // The 503 comes back and count("put") is 1: no second attempt was made.
        assertEquals("SERVICE_UNAVAILABLE", putAfterA503(once));
        assertEquals(1, recorder.count("put"));
    }

    @Test
    public void expiredTokenIsRenewedByTheKeepAlive() throws Exception {
        // The object from start(1000) is passed to authUrl and stop; the finally block stops it
        // even when an assertion fails.
        final Object shortLived = start(1000);
        try {
            final String url = authUrl(shortLived);
            final ISession kept = new SessionBuilder().session();
            // kept re-authenticates on a 401 answer; notKept, built next, has no keep-alive.
            kept.auth().keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED)).url(url).user("acme", "dept", "alice")
                .password("secret").send();
            final ISession notKept = authenticated(new SessionBuilder(), url);
            final String token = kept.getStorageToken();
            // After the sleep, the test expects the old tokens to be refused. kept gets a new
            // token and its put succeeds, while notKept gets the 401 back.
            Thread.sleep(1200);
            assertEquals(Status.CREATED, kept.put().container("kept").send().getStatus());
            assertNotEquals(token, kept.getStorageToken());
            assertEquals(Status.UNAUTHORIZED, notKept.put().container("kept").send().getStatus());
        } finally {
            stop(shortLived);
        }
    }

    @Test
    public void callersCredentialsWinAndTheSessionFillsTheRest() throws Exception {
        session.head().container("c").object("o").send();
        final ISendable plain = recorder.last();
        assertEquals(session.getStorageToken(), plain.getHeaders().get(Header.storageToken));
        assertEquals("*/*", plain.getHeaders().get(Header.accept));
        assertEquals(7000, plain.getConnectTimeout());
        assertEquals(9000, plain.getReadTimeout());

        // Headers given by the caller override the session's token and Accept.
        session.head().header(Header.storageToken.provide("mine")).header(Header.accept.provide("text/xml"))
            .container("c").object("o").send();
        assertEquals("mine", recorder.last().getHeaders().get(Header.storageToken));
        assertEquals("text/xml", recorder.last().getHeaders().get(Header.accept));

        // With a Basic authorization header, the session adds no storage token at all.
        session.head().header(Header.basicAuthHeader.provide("Basic YWxpY2U6c2VjcmV0")).container("c").object("o")
            .send();
        assertFalse(recorder.last().getHeaders().containsKey(Header.storageToken));
    }

    @Test
    public void logsMaskTokensPasswordsAndAuthorization() throws Exception {
        final IResponse[] authResponse = new IResponse[1];
        // The assignment both stores and returns the response, so the hook changes nothing. After
        // authenticated returns, the array holds the last response, which the test takes as the
        // auth reply.
        recorder.hook = (sendable, service) -> authResponse[0] = service.get();
        final ISession fresh = authenticated(new SessionBuilder().sender(recorder), authUrl);
        final String token = fresh.getStorageToken();
        final ISendable auth = recorder.last();
        // Neither log event of the auth exchange may contain the password or the token it
        // returned.
        assertFalse(auth.getRequestLogEvent().toString().contains("secret"));
        assertFalse(auth.getResponseLogEvent(authResponse[0]).toString().contains(token));
        fresh.head().container("c").object("o").send();
        // The toString of a request hides the token the session added.
        assertFalse(recorder.last().toString().contains(token));
        fresh.head().header(Header.basicAuthHeader.provide("Basic YWxpY2U6c2VjcmV0")).container("c").object("o").send();
        // It also hides a Basic credential given by the caller.
        assertFalse(recorder.last().toString().contains("YWxpY2U6c2VjcmV0"));
    }

}
