/*
 * Runs the client end to end against a storage service named on the command line. A plain session
 * authenticates, creates the container "photos" and is closed. An encrypting store is then built
 * from the same credentials and a fresh RSA key pair. The store authenticates a session of its
 * own, writes two objects with custom metadata and reads them back. Finally the store is switched
 * to a second key pair, the first object's keys are re-wrapped with the old private key, and that
 * object is read once more.
 */
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.internal.EncryptedCloudStorageImpl;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.StorageInputStream;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.session.SessionBuilder;

/**
 * Creates a container, stores two encrypted objects with metadata, reads them back, then rotates
 * the key of one and reads it again.
 *
 * Arguments: AUTH_URL SERVICE-DOMAIN USER PASSWORD, e.g. http://127.0.0.1:8080/auth/v1.0 acme-dept
 * alice secret
 */
public class StoreAndRetrieve {

    public static void main(final String[] args) throws Exception {
        final String authUrl = args[0];
        final String serviceName = args[1];
        final String user = args[2];
        final String password = args[3];
        // A 2048-bit RSA pair is created; the store wraps object keys with this pair, and its
        // private key is needed again for the rotation at the end.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keys = generator.generateKeyPair();

        final ISession session = new SessionBuilder().session();
        // The limit 2 splits only at the first hyphen: "acme-dept" gives "acme" and "dept", and
        // "a-b-c" gives "a" and "b-c", as CloudStorageImpl does. A name without a hyphen yields
        // one element, so index 1 throws ArrayIndexOutOfBoundsException.
        final String[] serviceAndDomain = serviceName.split("-", 2);
        session.auth().url(authUrl).user(serviceAndDomain[0], serviceAndDomain[1], user).password(password).send();
        // getStatus is null for a code that Status does not list, and then "null" is printed.
        System.out.println("Create container photos: " + session.put().container("photos").send().getStatus());
        session.close();

        final EncryptedCloudStorageImpl storage = new EncryptedCloudStorageImpl(new CloudStorageConfig()
            .setServiceName(serviceName).setServiceUrl(authUrl).setUsername(user)
            .setPassword(password.toCharArray()).setKeyPair(keys));
        final Key first = storage.storeObject("photos", "notes/first.txt", "text/plain", Map.of("color", "red"),
            new ByteArrayInputStream("The first object.".getBytes(StandardCharsets.UTF_8)));
        storage.storeObject("photos", "notes/second.txt", "text/plain", Map.of("color", "blue", "size", "small"),
            new ByteArrayInputStream("The second object.".getBytes(StandardCharsets.UTF_8)));
        System.out.println("Stored notes/first.txt: etag " + first.getETag() + ", last modified " + first.getLastModified());
        print(storage, "notes/first.txt");
        print(storage, "notes/second.txt");

        // The old pair stays in keys, because rotateEncryptionKey needs its private key to unwrap
        // what was wrapped before the switch.
        storage.setKeyPair(generator.generateKeyPair());
        storage.rotateEncryptionKey("photos", "notes/first.txt", keys.getPrivate());
        System.out.print("After key rotation: ");
        print(storage, "notes/first.txt");
    }

    private static void print(final EncryptedCloudStorageImpl storage, final String key) throws Exception {
        // try-with-resources closes the stream, which also closes the reply it was read from.
        try (StorageInputStream in = storage.retrieveObject("photos", key)) {
            // notes/first.txt was stored without a size, so that lookup returns null and prints
            // "size=null".
            System.out.println(key + ": \"" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\" color="
                + in.getCustomMetadata().get("Color") + " size=" + in.getCustomMetadata().get("Size"));
        }
    }

}
