package oracle.cloud.storage;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * Stores objects encrypted with keys wrapped by a key pair.
 */
public interface EncryptedCloudStorage extends CloudStorage {

    KeyPair getKeyPair();

    /**
     * Unwraps the object's keys with the old private key and wraps them with the current key pair.
     */
    void rotateEncryptionKey(String container, String key, PrivateKey decryptionKey);

}
