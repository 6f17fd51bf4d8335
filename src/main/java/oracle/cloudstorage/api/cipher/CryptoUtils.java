package oracle.cloudstorage.api.cipher;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.bind.DatatypeConverter;

/**
 * The envelope: data is AES/CBC encrypted with a random IV written before it, and an HMAC-SHA256
 * is computed over the bytes stored; the keys are wrapped with RSA and hex-encoded.
 */
public final class CryptoUtils {

    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private static final String AES = "AES/CBC/PKCS5Padding";

    private static final String HMAC = "HmacSHA256";

    private static final int IV_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();

    private CryptoUtils() {
    }

    public static SecretKey createAESKey() throws GeneralSecurityException {
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    public static SecretKey createHMACKey() throws GeneralSecurityException {
        return KeyGenerator.getInstance(HMAC).generateKey();
    }

    /**
     * @return the key bytes encrypted with the public key, hex-encoded
     */
    public static String encrypt(final byte[] key, final PublicKey publicKey) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return byteArrayToHexString(cipher.doFinal(key));
    }

    public static byte[] decrypt(final String encryptedKey, final PrivateKey privateKey) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        try {
            return cipher.doFinal(hexStringToByteArray(encryptedKey));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The encrypted key is not hex.", e);
        }
    }

    /**
     * @return the stream of the IV and the encrypted bytes, with their HMAC as its digest
     */
    public static DigestInputStream createEncryptionFilter(final InputStream in, final SecretKey aes, final SecretKey hmac)
        throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
        final InputStream stored = new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(in, cipher));
        return new DigestInputStream(stored, mac(hmac), null);
    }

    /**
     * @param digest the HMAC the stored bytes must have, checked at their end; null for no check
     * @return the stream of decrypted bytes
     */
    public static InputStream createDecryptionFilter(final InputStream in, final SecretKey aes, final SecretKey hmac,
        final byte[] digest) throws GeneralSecurityException {
        final DigestInputStream stored = new DigestInputStream(in, mac(hmac), digest);
        final Cipher cipher = Cipher.getInstance(AES);
        // the IV is read on the first read, where an I/O failure can be thrown
        return new FilterInputStream(stored) {
            private InputStream plain = null;

            @Override
            public int read() throws IOException {
                return plain().read();
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return plain().read(b, off, len);
            }

            private InputStream plain() throws IOException {
                if (plain == null) {
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(stored.readNBytes(IV_LENGTH)));
                    } catch (GeneralSecurityException e) {
                        throw new IOException("Failed to start decrypting.", e);
                    }
                    plain = new CipherInputStream(stored, cipher);
                }
                return plain;
            }
        };
    }

    public static byte[] hexStringToByteArray(final String hex) {
        return DatatypeConverter.parseHexBinary(hex);
    }

    /**
     * @return lowercase hex, or null for null
     */
    public static String byteArrayToHexString(final byte[] bytes) {
        return (bytes == null) ? null : DatatypeConverter.printHexBinary(bytes).toLowerCase(Locale.ENGLISH);
    }

    private static Mac mac(final SecretKey hmac) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(HMAC);
        mac.init(hmac);
        return mac;
    }

    /**
     * Computes an HMAC over the bytes read through it. With an expected digest, reaching the end of
     * a stream whose HMAC differs throws an IOException.
     */
    public static class DigestInputStream extends FilterInputStream {

        private final Mac mac;

        private final byte[] expected;

        private byte[] digest = null;

        DigestInputStream(final InputStream in, final Mac mac, final byte[] expected) {
            super(in);
            this.mac = mac;
            this.expected = expected;
        }

        @Override
        public int read() throws IOException {
            final byte[] b = new byte[1];
            return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = in.read(b, off, len);
            if (n > 0) {
                mac.update(b, off, n);
            } else if (n == -1 && digest == null) {
                digest = mac.doFinal();
                if (expected != null && !MessageDigest.isEqual(expected, digest)) {
                    throw new IOException("The data does not match its digest.");
                }
            }
            return n;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        /**
         * @return the HMAC of all bytes read, once the end was reached; else null
         */
        public byte[] getDigest() {
            return digest;
        }

    }

}
