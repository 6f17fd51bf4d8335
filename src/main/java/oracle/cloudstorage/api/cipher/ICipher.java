package oracle.cloudstorage.api.cipher;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;

import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Map;

/**
 * Encrypts object data on upload and decrypts it on download, keeping its keys in the object's
 * headers.
 */
public interface ICipher {

    /**
     * Adds the wrapped keys to the headers.
     *
     * @return the stream of encrypted bytes, which computes their digest
     */
    InputStream encrypt(Map headers, InputStream unencrypted);

    /**
     * @return the decrypted stream, or the stream itself when the reply carries no keys
     */
    InputStream decrypt(IGetObjectReply reply, InputStream encrypted);

    /**
     * Wraps the keys in the headers again, with the public key of this cipher's key pair.
     *
     * @return why that failed, or null on success
     */
    String rotate(Map headers, PrivateKey decryptionKey);

    /**
     * @throws IllegalStateException when the cipher cannot work with its key pair
     */
    void validate();

    KeyPair getKeyPair();

    void setKeyPair(KeyPair keyPair);

}
