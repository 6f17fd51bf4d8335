package oracle.cloudstorage.text;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;

public final class Strings {

    /**
     * The product token this library adds to the User-Agent header.
     */
    public static final String USER_AGENT = "cloudstorage-api-java/1.0";

    private Strings() {
    }

    /**
     * Adds this library's token to the User-Agent header, once.
     */
    public static void updateUserAgent(final Map headers) {
        final String userAgent = headers.get(Header.userAgent);
        if (userAgent == null) {
            headers.put(Header.userAgent.provide(USER_AGENT));
        } else if (!userAgent.contains(USER_AGENT)) {
            headers.put(Header.userAgent.provide(userAgent + " " + USER_AGENT));
        }
    }

}
