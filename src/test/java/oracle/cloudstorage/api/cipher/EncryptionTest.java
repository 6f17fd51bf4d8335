/*
 * Checks an RSAEnvelopeCipher session against the local server: an encrypting session with key
 * pair 0 writes to the container "secure", and a plain session reads the raw bytes and metadata or
 * writes them back to change data, digest or wrapped keys. Each test uses its own object name. The
 * changes the plain session makes show that reads fail on altered data or digest and that rotation
 * moves access from one key pair to the other.
 */
package oracle.cloudstorage.api.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.util.Collections;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.ServiceTestSupport;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.session.SessionBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Encrypted upload, decrypting download, digest check and key rotation through sessions with an
 * RSA envelope cipher.
 */
public class EncryptionTest extends ServiceTestSupport {

    private static final String DATA = "The plain text of an encrypted object.";

    private static ISession plain;

    private static ISession encrypting;

    @BeforeClass
    public static void createContainer() throws Exception {
        plain = plainSession();
        encrypting = cipherSession(keyPair(0));
        // Both sessions exist before the container is created, and the container is made once
        // before any test.
        plain.put().container("secure").send();
    }

    private static ISession cipherSession(final KeyPair keyPair) throws Exception {
        return authenticated(new SessionBuilder().cipher(new RSAEnvelopeCipher()).cipherKeys(keyPair), authUrl);
    }

    private static void putEncrypted(final String object) throws Exception {
        assertEquals(Status.CREATED,
            encrypting.put().container("secure").object(object).encrypt().data(in(DATA)).send().getStatus());
    }

    private static Map meta(final String object) throws Exception {
        return meta(plain.head().container("secure").object(object).send());
    }

    private static String read(final ISession session, final String object) throws Exception {
        return text(session.get().container("secure").object(object).send().getData());
    }

    @Test
    public void encryptedPutStoresCiphertextAndTheEnvelopeInMetadata() throws Exception {
        putEncrypted("stored");
        final byte[] stored = stored(plain, "secure/stored");
        // DATA is 38 bytes; the test expects exactly 64 stored bytes, written as 16 + 48, where 48
        // is the next multiple of 16 above 38.
        assertEquals(16 + 48, stored.length);
        assertFalse(new String(stored, "ISO-8859-1").contains("plain text"));
        final Map meta = meta("stored");
        for (String key : new String[] {"EnvelopeKey1", "EnvelopeKey2", "DigestKey1", "DigestKey2"}) {
            // Each wrapped key and digest key must be 256 characters long with the 2048-bit pairs
            // from keyPair.
            assertEquals(256, meta.get("X-Object-Meta-" + key).length());
        }
        // The digest must be 64 lowercase hex characters, that is 32 bytes.
        assertTrue(meta.get("X-Object-Meta-Digest").matches("[0-9a-f]{64}"));
    }

    @Test
    public void getDecryptsEncryptedObjectsAndLeavesOthersAsStored() throws Exception {
        putEncrypted("decrypted");
        assertEquals(DATA, read(encrypting, "decrypted"));
        // Written without encrypt(), so the encrypting session must return it as stored.
        encrypting.put().container("secure").object("plain").data(in("not encrypted")).send();
        assertEquals("not encrypted", read(encrypting, "plain"));
    }

    @Test
    public void changedDataOrDigestFailsAtTheEndOfTheStream() throws Exception {
        putEncrypted("changed");
        final byte[] stored = stored(plain, "secure/changed");
        // Flips the lowest bit of the last stored byte, then writes the bytes back with the
        // metadata copied from HEAD, so only the data changes.
        stored[stored.length - 1] ^= 1;
        plain.put().header(meta("changed")).container("secure").object("changed").data(new ByteArrayInputStream(stored))
            .send();
        assertReadFails("changed");

        putEncrypted("digest");
        final Map meta = meta("digest");
        // Replaces only the digest, with 64 zeros, through a POST of the rest of the copied
        // metadata.
        meta.put("X-Object-Meta-Digest", String.join("", Collections.nCopies(64, "0")));
        plain.post().header(meta).container("secure").object("digest").send();
        assertReadFails("digest");
    }

    private static void assertReadFails(final String object) throws Exception {
        try {
            // read consumes the whole stream, so a mismatch reported at the end of the stream
            // still arrives here as an IOException.
            read(encrypting, object);
            fail("the data does not match its digest");
        } catch (IOException expected) {
            // as it should
        }
    }

    @Test(expected = IllegalStateException.class)
    public void wrongPrivateKeyFails() throws Exception {
        putEncrypted("wrong key");
        // Pair 1 cannot unwrap keys wrapped for pair 0, and the test expects an
        // IllegalStateException.
        read(cipherSession(keyPair(1)), "wrong key");
    }

    @Test
    public void rotatedObjectDecryptsWithTheNewPairOnly() throws Exception {
        putEncrypted("rotated");
        final Map meta = meta("rotated");
        final ISession rotating = cipherSession(keyPair(1));
        // rotate rewrites the copied metadata in place using pair 0's private key and is expected
        // to return null; the POST then stores it, answering 202.
        assertNull(rotating.rotate(meta, keyPair(0).getPrivate()));
        assertEquals(Status.ACCEPTED, plain.post().header(meta).container("secure").object("rotated").send().getStatus());
        assertEquals(DATA, read(rotating, "rotated"));
        try {
            read(encrypting, "rotated");
            fail("the old pair no longer unwraps the keys");
        } catch (IllegalStateException expected) {
            // The old pair now fails to unwrap the keys, and the cause of the failure is a
            // BadPaddingException.
            assertEquals("BadPaddingException", expected.getCause().getClass().getSimpleName());
        }
    }

}
