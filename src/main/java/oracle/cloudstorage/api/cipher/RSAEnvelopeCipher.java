/*
 * Encrypts each upload with fresh AES and HMAC keys and wraps both keys with the key pair's RSA
 * public key into metadata headers. On download it reverses this with the private key. encrypt
 * writes the headers and returns the encrypting stream. decrypt reads the keys back from the
 * reply's headers and checks the stored HMAC against the digest header once the stream ends.
 * rotate unwraps the keys with an older private key and wraps them again under the current public
 * key. The key pair must be set before any of these is called.
 */
package oracle.cloudstorage.api.cipher;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;

/**
 * Each object gets its own AES key and HMAC key. Both are wrapped with the RSA public key and kept
 * in the object's metadata, each as two halves of 256 hex characters.
 */
public class RSAEnvelopeCipher implements ICipher {

    private static final String ENVELOPE_KEY = "X-Object-Meta-EnvelopeKey";

    private static final String DIGEST_KEY = "X-Object-Meta-DigestKey";

    /**
     * Half of a wrapped key in hex: a 2048-bit RSA block is 256 bytes, which is 512 hex
     * characters, split into two values of 256.
     */
    private static final int HALF = 256;

    private KeyPair keyPair = null;

    @Override
    public InputStream encrypt(final Map headers, final InputStream unencrypted) {
        try {
            final SecretKey aes = CryptoUtils.createAESKey();
            final SecretKey hmac = CryptoUtils.createHMACKey();
            // Each key lands in two headers, name plus 1 and name plus 2, e.g.
            // X-Object-Meta-EnvelopeKey1 and X-Object-Meta-EnvelopeKey2.
            wrap(headers, ENVELOPE_KEY, aes.getEncoded());
            wrap(headers, DIGEST_KEY, hmac.getEncoded());
            return CryptoUtils.createEncryptionFilter(unencrypted, aes, hmac);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt.", e);
        }
    }

    @Override
    public InputStream decrypt(final IGetObjectReply reply, final InputStream encrypted) {
        // Copied into a case-insensitive Map so the metadata names match in whatever case the
        // reply carries them.
        final Map headers = new Map(reply.getHeaders());
        // A reply without the first envelope half is treated as unencrypted, and its stream is
        // returned as it is.
        if (!headers.containsKey(ENVELOPE_KEY + 1)) {
            return encrypted;
        }
        validate();
        try {
            final SecretKey aes = new SecretKeySpec(unwrap(headers, ENVELOPE_KEY, keyPair.getPrivate()), "AES");
            final SecretKey hmac = new SecretKeySpec(unwrap(headers, DIGEST_KEY, keyPair.getPrivate()), "HmacSHA256");
            // Without a digest header the HMAC is still computed but not compared.
            final String digest = headers.get(Header.digest);
            return CryptoUtils.createDecryptionFilter(encrypted, aes, hmac,
                (digest == null) ? null : CryptoUtils.hexStringToByteArray(digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to decrypt.", e);
        }
    }

    @Override
    public String rotate(final Map headers, final PrivateKey decryptionKey) {
        if (!headers.containsKey(ENVELOPE_KEY + 1)) {
            return "No envelope key in the headers.";
        }
        try {
            validate();
            // Each key is unwrapped with the given old private key and wrapped again with this
            // cipher's public key, which replaces both halves in the headers.
            wrap(headers, ENVELOPE_KEY, unwrap(headers, ENVELOPE_KEY, decryptionKey));
            wrap(headers, DIGEST_KEY, unwrap(headers, DIGEST_KEY, decryptionKey));
            return null;
        } catch (GeneralSecurityException | RuntimeException e) {
            return e.toString();
        }
    }

    /**
     * Both halves of a wrapped key must fit in 256 characters: the key pair is RSA of 2048 bits.
     */
    @Override
    public void validate() {
        // Only a 2048-bit RSA public key passes, because wrap's fixed split at 256 characters
        // assumes a 512-character hex block.
        if (keyPair == null || !(keyPair.getPublic() instanceof RSAPublicKey)
            || ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() != 2048) {
            throw new IllegalStateException("The cipher needs an RSA key pair of 2048 bits.");
        }
    }

    @Override
    public KeyPair getKeyPair() {
        return keyPair;
    }

    @Override
    public void setKeyPair(final KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    private void wrap(final Map headers, final String name, final byte[] key) throws GeneralSecurityException {
        final String wrapped = CryptoUtils.encrypt(key, keyPair.getPublic());
        // substring(HALF) takes whatever is left, so a wrapped key shorter than 256 characters
        // would throw StringIndexOutOfBoundsException.
        headers.put(name + 1, wrapped.substring(0, HALF));
        headers.put(name + 2, wrapped.substring(HALF));
    }

    private static byte[] unwrap(final Map headers, final String name, final PrivateKey key)
        throws GeneralSecurityException {
        // The halves are joined in order before hex decoding. A missing half is joined as the text
        // null, which is not hex, so decrypt reports it as a GeneralSecurityException.
        return CryptoUtils.decrypt(headers.get(name + 1) + headers.get(name + 2), key);
    }

}
