package oracle.cloudstorage.api.http;

/**
 * The HTTP proxy requests go through. A null or empty host means a direct connection.
 */
public class HttpProxyConfig {

    private final String host;

    private final int port;

    public HttpProxyConfig(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

}
