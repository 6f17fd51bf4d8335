/*
 * Tests EncryptedCloudStorageImpl against the local storage server that ServiceTestSupport starts
 * for the class. Class setup creates the container "client" through a plain session and builds one
 * shared client with key pair 0; most tests store through a client and then check the result
 * through that client, the plain session or the raw stored bytes. Each test uses its own object
 * name, so tests sharing the container and client do not depend on their order.
 */
package oracle.cloud.storage.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.exception.AccessDeniedException;
import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.CloudException;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.StorageInputStream;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.ServiceTestSupport;
import oracle.cloudstorage.api.http.Status;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The high-level client against the stand-in service.
 */
public class EncryptedCloudStorageImplTest extends ServiceTestSupport {

    /**
     * Session without a cipher, used to create the container and to write or inspect objects
     * without encryption getting in the way.
     */
    private static ISession plain;

    /**
     * Shared client holding key pair 0; tests that need another pair, password or config build
     * their own client.
     */
    private static EncryptedCloudStorageImpl storage;

    @BeforeClass
    public static void connect() throws Exception {
        plain = plainSession();
        // The container has to exist before any store, so it is made once for the whole class.
        plain.put().container("client").send();
        storage = client(keyPair(0), "secret");
    }

    private static EncryptedCloudStorageImpl client(final KeyPair keyPair, final String password) throws Exception {
        return client(keyPair, password, ACCOUNT);
    }

    private static EncryptedCloudStorageImpl client(final KeyPair keyPair, final String password,
        final String serviceName) throws Exception {
        // The tests show this constructor already authenticates: a wrong password or an unusable
        // service name fails here, before any storage call.
        return new EncryptedCloudStorageImpl(new CloudStorageConfig().setServiceName(serviceName).setServiceUrl(authUrl)
            .setUsername("alice").setPassword(password.toCharArray()).setKeyPair(keyPair));
    }

    private static Key store(final EncryptedCloudStorageImpl client, final String key) {
        final Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("color", "red");
        // One name is given bare and one with the full prefix;
        // storeObjectGivesTheKeyAndStoresCiphertext reads them back as "Color" and "size".
        metadata.put("X-Object-Meta-size", "small");
        // The body is "plain " + key, so a round trip can be checked by text, e.g. key "own" must
        // read back as "plain own".
        return client.storeObject("client", key, "text/plain", metadata, in("plain " + key));
    }

    private static String retrieve(final EncryptedCloudStorageImpl client, final String key) throws Exception {
        return text(client.retrieveObject("client", key));
    }

    @Test
    public void connectFailsWithSystemExceptionOnAWrongPasswordOrServiceName() throws Exception {
        try {
            client(keyPair(0), "wrong");
            fail("wrong password");
        } catch (SystemException e) {
            // A rejected login surfaces as a SystemException whose cause is the
            // AuthenticationException.
            assertTrue(e.getCause() instanceof AuthenticationException);
        }
        try {
            client(keyPair(0), "secret", "nohyphen");
            fail("service name without a hyphen");
        } catch (SystemException e) {
            // For a service name without a hyphen the test expects the
            // StringIndexOutOfBoundsException as the SystemException's cause.
            assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
        }
    }

    @Test
    public void connectsAfterTheCallerClearsThePasswordItGotFromTheConfig() throws Exception {
        final CloudStorageConfig config = new CloudStorageConfig().setServiceName(ACCOUNT).setServiceUrl(authUrl)
            .setUsername("alice").setPassword("secret".toCharArray()).setKeyPair(keyPair(0));
        // Blanks the array that getPassword returns before constructing; the test expects
        // connecting to succeed anyway.
        Arrays.fill(config.getPassword(), ' ');
        new EncryptedCloudStorageImpl(config);
    }

    @Test
    public void eachClientSendsItsOwnCredentials() throws Exception {
        // Another client authenticates to "other-dept" with its own password; the shared client
        // must still store and read in its own account afterwards.
        client(keyPair(0), "other", "other-dept");
        store(storage, "own");
        assertEquals("plain own", retrieve(storage, "own"));
    }

    @Test
    public void clientMadeWithoutAKeyPairStoresOnceItIsGivenOne() throws Exception {
        final EncryptedCloudStorageImpl keyless = client(null, "secret");
        try {
            // Without a key pair, storing throws IllegalStateException; once a pair is set, the
            // same client stores and reads back.
            store(keyless, "keyless");
            fail("stored without a key pair");
        } catch (IllegalStateException expected) {
            // nothing is stored unencrypted
        }
        keyless.setKeyPair(keyPair(0));
        store(keyless, "keyless");
        assertEquals("plain keyless", retrieve(keyless, "keyless"));
    }

    @Test
    public void storeObjectGivesTheKeyAndStoresCiphertext() throws Exception {
        final Key key = store(storage, "stored");
        assertEquals("red", key.getMetadataValue("Color"));
        assertEquals("small", key.getMetadataValue("size"));
        assertNotNull(key.getLastModified());
        // The key's ETag must equal the etag header a plain HEAD sees for the object.
        assertEquals(plain.head().container("client").object("stored").send().getHeaders().get("etag"), key.getETag());
        // ISO-8859-1 maps every byte to a character, so any ciphertext decodes, and the plaintext
        // must not appear in it.
        assertFalse(new String(stored(plain, "client/stored"), "ISO-8859-1").contains("plain stored"));
    }

    @Test
    public void retrieveObjectGivesThePlainBytesAndMetadata() throws Exception {
        store(storage, "retrieved");
        try (StorageInputStream in = storage.retrieveObject("client", "retrieved")) {
            assertEquals("red", in.getCustomMetadata().get("Color"));
            assertEquals("plain retrieved", text(in));
        }
    }

    @Test(expected = SystemException.class)
    public void retrieveObjectRefusesAnUnencryptedObject() throws Exception {
        // Written through the plain session without encryption, so the encrypting client is
        // expected to refuse it with SystemException.
        plain.put().container("client").object("unencrypted").data(in("plain")).send();
        storage.retrieveObject("client", "unencrypted");
    }

    @Test
    public void newestCopyRetrievalSendsXNewest() throws Exception {
        final CloudStorageConfig config = new CloudStorageConfig().setServiceName(ACCOUNT).setServiceUrl(authUrl)
            .setUsername("alice").setPassword("secret".toCharArray()).setKeyPair(keyPair(0));
        config.setNewestCopyRetrievalEnabled(true);
        final EncryptedCloudStorageImpl newest = new EncryptedCloudStorageImpl(config);
        store(newest, "newest");
        newest.retrieveObject("client", "newest").close();
        // Reads the headers of the last request the server received, which here is the retrieve
        // just closed.
        assertEquals("true", lastRequestHeaders().getFirst("X-Newest"));
    }

    @Test
    public void updateObjectMetadataChangesOneValueAndKeepsTheOthers() throws Exception {
        store(storage, "updated");
        storage.updateObjectMetadata("client", "updated", "color", "blue");
        final Key key = storage.describeObject("client", "updated");
        assertEquals("blue", key.getMetadataValue("color"));
        // The value not named in the update must survive, and the body must still decrypt
        // afterwards.
        assertEquals("small", key.getMetadataValue("size"));
        assertEquals("plain updated", retrieve(storage, "updated"));
    }

    @Test
    public void rotatedObjectReadsWithTheNewPairOnly() throws Exception {
        final EncryptedCloudStorageImpl rotating = client(keyPair(0), "secret");
        store(rotating, "rotated");
        // Switches to pair 1 first, then passes pair 0's private key so rotation can unwrap the
        // old keys and wrap them again for pair 1.
        rotating.setKeyPair(keyPair(1));
        rotating.rotateEncryptionKey("client", "rotated", keyPair(0).getPrivate());
        assertEquals("plain rotated", retrieve(rotating, "rotated"));
        // Both the rotating client and a fresh client with pair 1 must read it, while the shared
        // pair-0 client must fail.
        assertEquals("plain rotated", retrieve(client(keyPair(1), "secret"), "rotated"));
        try {
            retrieve(storage, "rotated");
            fail("the old pair no longer unwraps the keys");
        } catch (SystemException expected) {
            // as it should
        }
    }

    @Test
    public void metadataNamesAreNormalizedFromTheExactOrLowercasePrefix() {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Object-Meta-color", "red");
        headers.put("x-object-meta-envelopekey1", "key");
        headers.put("x-object-meta-my-long-name", "value");
        // Only the exact or all-lowercase prefix is collected, so this header and content-type are
        // both dropped.
        headers.put("X-OBJECT-META-shouted", "not collected");
        headers.put("content-type", "text/plain");
        final Map<String, String> expected = new HashMap<String, String>();
        expected.put("Color", "red");
        expected.put("Envelopekey1", "key");
        expected.put("My-Long-Name", "value");
        // Each hyphen-separated part is capitalized: "my-long-name" becomes "My-Long-Name" and
        // "envelopekey1" becomes "Envelopekey1".
        assertEquals(expected, storage.getMetaDataFromResponse(headers, "X-Object-Meta-"));
    }

    @Test
    public void responsesBecomeExceptionsByStatusWithTheConverterTrimmedFromTheTrace() {
        assertTrue(convert(401) instanceof AuthenticationException);
        assertTrue(convert(403) instanceof AccessDeniedException);
        final CloudException other = convert(404);
        assertEquals(SystemException.class, other.getClass());
        assertTrue(other.getMessage().contains(Status.NOT_FOUND.toString()));
        assertTrue(other.getMessage().contains("the reason"));
        // The top stack frame must be convert, so the converter's own frames are cut from the
        // trace.
        assertEquals("convert", other.getStackTrace()[0].getMethodName());
    }

    private static CloudException convert(final int status) {
        // Builds a reply with no headers and a fixed reason; 401 and 403 map to their own
        // exception types, and any other status to a plain SystemException.
        return storage.convertLlapiResponseToException(new Reply(new HashMap<String, List<Object>>(), status,
            "the reason", null));
    }

}
