/*
 * Stand-in for the object-storage REST service, which can't be had here. It is not the real
 * service: an in-memory server on 127.0.0.1 for the library's tests and example, doing the work
 * from what it is sent.
 *
 * Start: java stubs/StorageServer.java PORT ACCOUNT:USER:PASSWORD...
 * (-Dtoken.lifetime.seconds=N sets how long a token is valid; one hour by default.)
 *
 * GET /auth/v1.0 with X-Storage-User: ACCOUNT:USER and X-Storage-Pass gives X-Storage-Url and
 * X-Auth-Token. Under /v1/ACCOUNT a request needs a valid token of the account, or Basic
 * authorization of one of its users. Account HEAD; container PUT, HEAD, DELETE; object PUT (with
 * X-Copy-From to copy), GET, HEAD, POST (replaces all X-Object-Meta-*), DELETE; container PUT with
 * ?extract-archive=tar stores each regular file of the tar.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageServer {

    private static final int MAX_OBJECT_NAME_LENGTH = 1024;

    private static final String META = "X-Object-Meta-";

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final long tokenLifetimeMillis;

    /** account -> user -> password */
    private final Map<String, Map<String, String>> users = new HashMap<>();

    /** token -> account and expiry */
    private final Map<String, Object[]> tokens = new HashMap<>();

    /** account -> container -> object name -> object */
    private final Map<String, Map<String, Map<String, StoredObject>>> accounts = new HashMap<>();

    private long lastTimestamp = 0;

    /** The headers of the last request received, for a caller to look at. */
    public volatile Headers lastRequestHeaders;

    public static void main(final String[] args) throws IOException {
        final StorageServer server = new StorageServer(Integer.parseInt(args[0]),
            Long.getLong("token.lifetime.seconds", 3600) * 1000, Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Storage service stand-in: auth URL http://127.0.0.1:" + server.getPort() + "/auth/v1.0");
    }

    /**
     * @param port 0 for any free port
     * @param accounts each "ACCOUNT:USER:PASSWORD"
     */
    public StorageServer(final int port, final long tokenLifetimeMillis, final String... accounts) throws IOException {
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        for (String account : accounts) {
            final String[] parts = account.split(":", 3);
            users.computeIfAbsent(parts[0], a -> new HashMap<>()).put(parts[1], parts[2]);
            this.accounts.put(parts[0], new TreeMap<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private static final class StoredObject {
        byte[] data;
        String contentType;
        Map<String, String> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String eTag;
        String lastModified;
        String timestamp;
    }

    /** A response: status, headers, body (null for none). */
    private static final class Answer {
        final int status;
        final Map<String, String> headers = new TreeMap<>();
        byte[] body;

        Answer(final int status) {
            this.status = status;
        }

        Answer(final int status, final String text) {
            this(status);
            body = text.getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", "text/plain; charset=UTF-8");
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        lastRequestHeaders = exchange.getRequestHeaders();
        Answer answer;
        try {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            }
        } catch (RuntimeException e) {
            answer = new Answer(500, e.toString());
        }
        answer.headers.forEach(exchange.getResponseHeaders()::set);
        final boolean head = exchange.getRequestMethod().equals("HEAD");
        final long length = (answer.body == null || answer.body.length == 0 || head) ? -1 : answer.body.length;
        exchange.sendResponseHeaders(answer.status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (length > 0) {
                out.write(answer.body);
            }
        }
    }

    private Answer route(final String method, final String path, final String query, final Headers request,
        final byte[] body) {
        if (path.equals("/auth/v1.0")) {
            return auth(request);
        }
        if (!path.startsWith("/v1/")) {
            return new Answer(404, "Not found.");
        }
        final String[] parts = path.substring(4).split("/", 3);
        final String account = parts[0];
        final String container = (parts.length > 1 && !parts[1].isEmpty()) ? parts[1] : null;
        final String object = (parts.length > 2 && !parts[2].isEmpty()) ? parts[2] : null;
        if (!accounts.containsKey(account)) {
            return new Answer(404, "No such account.");
        }
        if (!authorized(account, request)) {
            return new Answer(401, "Unauthorized.");
        }
        final Map<String, Map<String, StoredObject>> containers = accounts.get(account);
        if (container == null) {
            // A GET on an account gives 405 in this stub, whereas the real object-storage service
            // lists the account's containers.
            return method.equals("HEAD") ? new Answer(204) : new Answer(405, "Not allowed.");
        }
        if (query != null && query.startsWith("extract-archive=") && method.equals("PUT")) {
            return extract(query.substring("extract-archive=".length()), container, object, request, body,
                containers.computeIfAbsent(container, c -> new TreeMap<>()));
        }
        if (object == null) {
            return container(method, containers, container);
        }
        final Map<String, StoredObject> objects = containers.get(container);
        if (objects == null) {
            return new Answer(404, "No such container.");
        }
        if (method.equals("PUT")) {
            return put(objects, containers, object, request, body);
        }
        final StoredObject stored = objects.get(object);
        if (stored == null) {
            return new Answer(404, "No such object.");
        }
        switch (method) {
            case "GET":
            case "HEAD":
                // A Range header is ignored here and the whole object comes back with 200; the
                // real service answers a valid range with 206 and only those bytes.
                final Answer answer = describe(new Answer(200), stored);
                answer.body = stored.data;
                if (method.equals("HEAD")) {
                    answer.headers.put("Content-Length", String.valueOf(stored.data.length));
                }
                return answer;
            case "POST":
                stored.metadata.clear();
                stored.metadata.putAll(metadata(request));
                touch(stored);
                return describe(new Answer(202), stored);
            case "DELETE":
                objects.remove(object);
                return new Answer(204);
            default:
                return new Answer(405, "Not allowed.");
        }
    }

    private Answer auth(final Headers request) {
        final String[] user = String.valueOf(request.getFirst("X-Storage-User")).split(":", 2);
        final Map<String, String> accountUsers = users.get(user[0]);
        if (user.length < 2 || accountUsers == null
            || !String.valueOf(request.getFirst("X-Storage-Pass")).equals(accountUsers.get(user[1]))) {
            return new Answer(401, "Wrong user or password.");
        }
        final String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[] {user[0], System.currentTimeMillis() + tokenLifetimeMillis});
        final Answer answer = new Answer(200);
        answer.headers.put("X-Storage-Url", "http://127.0.0.1:" + getPort() + "/v1/" + user[0]);
        answer.headers.put("X-Auth-Token", token);
        return answer;
    }

    private boolean authorized(final String account, final Headers request) {
        final Object[] token = tokens.get(request.getFirst("X-Auth-Token"));
        if (token != null && token[0].equals(account) && (Long) token[1] > System.currentTimeMillis()) {
            return true;
        }
        final String authorization = request.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
            StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(users.get(account).get(credentials[0]));
    }

    private Answer container(final String method, final Map<String, Map<String, StoredObject>> containers,
        final String container) {
        final Map<String, StoredObject> objects = containers.get(container);
        switch (method) {
            case "PUT":
                if (objects != null) {
                    return new Answer(202);
                }
                containers.put(container, new TreeMap<>());
                return new Answer(201);
            case "HEAD":
                if (objects == null) {
                    return new Answer(404);
                }
                final Answer answer = new Answer(204);
                answer.headers.put("X-Container-Object-Count", String.valueOf(objects.size()));
                return answer;
            case "DELETE":
                if (objects == null) {
                    return new Answer(404, "No such container.");
                }
                if (!objects.isEmpty()) {
                    return new Answer(409, "The container is not empty.");
                }
                containers.remove(container);
                return new Answer(204);
            // A container GET falls through to 405 in this stub, whereas the real service lists
            // the container's objects.
            default:
                return new Answer(405, "Not allowed.");
        }
    }

    private Answer put(final Map<String, StoredObject> objects, final Map<String, Map<String, StoredObject>> containers,
        final String object, final Headers request, final byte[] body) {
        final StoredObject stored = new StoredObject();
        final String copyFrom = request.getFirst("X-Copy-From");
        if (copyFrom != null) {
            final String[] source = URLDecoder.decode(copyFrom, StandardCharsets.UTF_8).replaceFirst("^/", "").split("/", 2);
            final Map<String, StoredObject> sourceObjects = containers.get(source[0]);
            final StoredObject original = (sourceObjects == null || source.length < 2) ? null : sourceObjects.get(source[1]);
            if (original == null) {
                return new Answer(404, "No such source object.");
            }
            stored.data = original.data;
            stored.contentType = original.contentType;
            stored.metadata.putAll(original.metadata);
        } else {
            stored.data = body;
            stored.contentType = request.getFirst("Content-Type");
        }
        stored.metadata.putAll(metadata(request));
        if (stored.contentType == null) {
            stored.contentType = "application/octet-stream";
        }
        // The ETag is computed from the stored data, and an ETag sent with the request is never
        // compared. The real service refuses, with 422, a PUT whose ETag does not match the MD5 of
        // the body.
        stored.eTag = md5(stored.data);
        touch(stored);
        objects.put(object, stored);
        return describe(new Answer(201), stored);
    }

    /**
     * Each regular file of the tar becomes an object named after the path under the container and
     * its own name; a name longer than the service allows is reported as an error.
     */
    private Answer extract(final String format, final String container, final String prefix, final Headers request,
        final byte[] tar, final Map<String, StoredObject> objects) {
        int created = 0;
        String status = "201 Created";
        String message = "";
        final List<String[]> errors = new ArrayList<>();
        if (!format.equals("tar")) {
            status = "400 Bad Request";
            message = "Unsupported archive format: " + format;
        } else {
            try {
                for (int position = 0; position + 512 <= tar.length && tar[position] != 0;) {
                    String name = text(tar, position, 100);
                    if (text(tar, position + 257, 5).equals("ustar") && !text(tar, position + 345, 155).isEmpty()) {
                        name = text(tar, position + 345, 155) + "/" + name;
                    }
                    final int size = Integer.parseInt(text(tar, position + 124, 12).trim(), 8);
                    final byte type = tar[position + 156];
                    position += 512;
                    if (type == '0' || type == 0) {
                        final String objectName = (prefix == null ? "" : prefix + "/") + name.replaceFirst("^\\./", "");
                        if (objectName.length() > MAX_OBJECT_NAME_LENGTH) {
                            errors.add(new String[] {"/" + container + "/" + objectName, "400 Bad Request"});
                        } else {
                            final StoredObject stored = new StoredObject();
                            stored.data = Arrays.copyOfRange(tar, position, position + size);
                            stored.contentType = "application/octet-stream";
                            stored.eTag = md5(stored.data);
                            touch(stored);
                            objects.put(objectName, stored);
                            created++;
                        }
                    }
                    position += (size + 511) / 512 * 512;
                }
            } catch (RuntimeException e) {
                status = "400 Bad Request";
                message = "Invalid Tar File: " + e;
            }
            if (!errors.isEmpty()) {
                status = "400 Bad Request";
                message = "Some files could not be created.";
            }
        }
        final boolean xml = String.valueOf(request.getFirst("Accept")).contains("xml");
        final StringBuilder reply = new StringBuilder();
        if (xml) {
            reply.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<extract>\n<number_files_created>").append(created)
                .append("</number_files_created>\n<response_status>").append(status)
                .append("</response_status>\n<response_body>").append(xml(message)).append("</response_body>\n<errors>\n");
            for (String[] error : errors) {
                reply.append("<object><name>").append(xml(error[0])).append("</name><status>").append(error[1])
                    .append("</status></object>\n");
            }
            reply.append("</errors>\n</extract>\n");
        } else {
            reply.append("Number Files Created: ").append(created).append("\nResponse Status: ").append(status)
                .append("\nResponse Body: ").append(message).append("\nErrors:\n");
            for (String[] error : errors) {
                reply.append(error[0]).append(", ").append(error[1]).append('\n');
            }
        }
        final Answer answer = new Answer(200, reply.toString());
        if (xml) {
            answer.headers.put("Content-Type", "text/xml; charset=UTF-8");
        }
        return answer;
    }

    private static Answer describe(final Answer answer, final StoredObject stored) {
        answer.headers.put("Content-Type", stored.contentType);
        answer.headers.put("ETag", stored.eTag);
        answer.headers.put("Last-Modified", stored.lastModified);
        answer.headers.put("X-Last-Modified-Timestamp", stored.timestamp);
        answer.headers.putAll(stored.metadata);
        return answer;
    }

    /** The X-Object-Meta-* headers of a request; values sent as several headers are joined with commas. */
    private static Map<String, String> metadata(final Headers request) {
        final Map<String, String> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        request.forEach((name, values) -> {
            if (name.regionMatches(true, 0, META, 0, META.length())) {
                metadata.put(name, String.join(",", values));
            }
        });
        return metadata;
    }

    /** Sets the modification time; the timestamp grows strictly and keeps its width. */
    private void touch(final StoredObject stored) {
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis() * 100);
        stored.timestamp = String.format("%010d.%05d", lastTimestamp / 100000, lastTimestamp % 100000);
        stored.lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private static String md5(final byte[] data) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(final byte[] block, final int offset, final int length) {
        int end = offset;
        while (end < offset + length && block[end] != 0) {
            end++;
        }
        return new String(block, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static String xml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
