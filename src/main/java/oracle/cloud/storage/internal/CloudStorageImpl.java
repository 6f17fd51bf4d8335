/*
 * Base of the storage client. The constructor builds one session from the config's proxy and
 * timeouts and authenticates it, and describeObject and updateObjectMetadata share that session.
 * Each of their requests goes through send, which turns a thrown exception or a non-2xx reply into
 * SystemException. Custom metadata travels as "X-Object-Meta-" headers: metadata strips the prefix
 * and normalizes the names on the way in, and the same prefix is put back on the way out.
 * Subclasses supply the stream wrappers that encrypt and decrypt the data.
 */
package oracle.cloud.storage.internal;

import java.io.InputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.cloud.storage.CloudStorage;
import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.StorageInputStream;
import oracle.cloud.storage.nls.ClientMessage;
import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.cipher.CryptoUtils;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.session.SessionBuilder;

/**
 * The client's plain side: it authenticates a session of its own from the config and describes
 * objects and updates their metadata through it.
 */
public abstract class CloudStorageImpl implements CloudStorage {

    private static final String META_PREFIX = "X-Object-Meta-";

    protected final CloudStorageConfig config;

    private final ISession session;

    protected CloudStorageImpl(final CloudStorageConfig config) {
        this.config = config;
        try {
            // Without a proxy URI the proxy config gets host null and port 0. A URI without a port
            // yields -1 from URI.getPort.
            final URI proxy = (config.getHttpProxyUri() == null) ? null : new URI(config.getHttpProxyUri());
            session = new SessionBuilder()
                .httpProxyConfig(new HttpProxyConfig(proxy == null ? null : proxy.getHost(), proxy == null ? 0 : proxy.getPort()))
                .connect(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .read(config.getReadTimeout(), TimeUnit.MILLISECONDS).session();
            // "<service>-<domain>", split at the first hyphen
            final String serviceName = config.getServiceName();
            // For "acme-dept" hyphen is 4, giving service "acme" and domain "dept". Without a
            // hyphen, indexOf returns -1 and substring(0, -1) throws; the catch below wraps that
            // exception.
            final int hyphen = serviceName.indexOf('-');
            // The keep-alive strategy is keyed on UNAUTHORIZED. A successful send hands this
            // builder to session.initKeepAlive, so the same credentials can be sent again later.
            final IAuthReply authReply = session.auth()
                .keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED))
                .url(config.getServiceUrl().toString())
                .user(serviceName.substring(0, hyphen), serviceName.substring(hyphen + 1), config.getUsername())
                .password(new String(config.getPassword()))
                .send();
            if (!authReply.isSuccessful()) {
                throw new AuthenticationException(authReply.getMessage());
            }
        } catch (Exception e) {
            // This also catches the AuthenticationException thrown just above, so callers receive
            // a SystemException whose cause is the authentication failure.
            throw new SystemException("Failed to create a session.", e);
        }
    }

    @Override
    public Key describeObject(final String container, final String key) {
        // A HEAD request returns the object's headers without its data.
        final IReply reply = send(() -> session.head().container(container).object(key).send());
        final String length = reply.getHeader(Header.contentLength);
        final String lastModified = reply.getHeader(Header.lastModified);
        // A missing Last-Modified header gives a null date, and a missing Content-Length gives
        // size 0. The date text is parsed as RFC 1123.
        return Key.create(key, reply.getHeader(Header.contentType), (lastModified == null) ? null
            : Date.from(ZonedDateTime.parse(lastModified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()),
            (length == null) ? 0 : Long.parseLong(length), reply.getHeader(Header.eTag), metadata(reply));
    }

    /**
     * The service replaces all custom metadata on a post, so the others are sent along.
     */
    @Override
    public void updateObjectMetadata(final String container, final String key, final String name, final String value) {
        final oracle.cloudstorage.api.header.Map headers = new oracle.cloudstorage.api.header.Map();
        // The current metadata is read first; names come back normalized, so "color" is sent again
        // as "X-Object-Meta-Color".
        final IReply head = send(() -> session.head().container(container).object(key).send());
        for (Map.Entry<String, String> entry : metadata(head).entrySet()) {
            headers.put(META_PREFIX + entry.getKey(), entry.getValue());
        }
        // Put last, so the new value overrides an existing entry with the same name.
        headers.put(META_PREFIX + name, value);
        send(() -> session.post().header(headers).container(container).object(key).send());
    }

    /**
     * Strips the prefix and capitalizes each hyphen-separated word: "x-object-meta-my-key" with
     * prefix "x-object-meta-" gives "My-Key".
     */
    protected String normalizeKey(final String headerKey, final String prefix) {
        // Callers must pass a headerKey that starts with prefix; metadata checks this before
        // calling. The limit -1 keeps empty words, so "x-object-meta-a--b" gives "A--B" and the
        // hyphens survive.
        final String[] words = headerKey.substring(prefix.length()).split("-", -1);
        final StringBuilder key = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            key.append(i == 0 ? "" : "-");
            if (!words[i].isEmpty()) {
                // Locale.ENGLISH keeps the case mapping independent of the default locale, for
                // example the Turkish dotted i.
                key.append(words[i].substring(0, 1).toUpperCase(Locale.ENGLISH))
                    .append(words[i].substring(1).toLowerCase(Locale.ENGLISH));
            }
        }
        return key.toString();
    }

    /**
     * Encrypts data to be stored, writing what decrypts it into the metadata.
     */
    protected abstract CryptoUtils.DigestInputStream wrapInboundInputStream(InputStream in, Map<String, String> metadata);

    /**
     * Decrypts retrieved data.
     */
    protected abstract StorageInputStream wrapOutboundInputStream(StorageInputStream in, String container, String key);

    /**
     * @return the reply of the request, which has succeeded
     * @throws SystemException when the request failed or its reply is not successful
     */
    private static IReply send(final Callable<IReply> request) {
        final IReply reply;
        try {
            // Any exception from the request, including InterruptedException from creating it,
            // becomes a SystemException with the generic text.
            reply = request.call();
        } catch (Exception e) {
            throw new SystemException(ClientMessage.systemError(), e);
        }
        if (!reply.isSuccessful()) {
            // A null status, which is returned for an unlisted code, appears as "null" in the
            // message.
            throw new SystemException(ClientMessage.systemError(String.valueOf(reply.getStatus()), reply.getMessage()));
        }
        return reply;
    }

    private Map<String, String> metadata(final IReply reply) {
        final Map<String, String> metadata = new HashMap<String, String>();
        // Reply stores header names in lowercase, so the prefix is lowercased before matching.
        final String prefix = META_PREFIX.toLowerCase(Locale.ENGLISH);
        for (Map.Entry<String, String> header : reply.getHeaders().entrySet()) {
            if (header.getKey().startsWith(prefix)) {
                metadata.put(normalizeKey(header.getKey(), prefix), header.getValue());
            }
        }
        return metadata;
    }

}
