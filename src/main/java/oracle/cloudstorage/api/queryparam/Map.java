package oracle.cloudstorage.api.queryparam;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * Query parameters of a request, in the order they were put.
 */
public class Map extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Appends the parameters as a query string, e.g. "?extract-archive=tar".
     *
     * @param plain true to append names and values as they are, for reading; false to URL-encode
     *            them
     */
    public StringBuilder appendTo(final StringBuilder builder, final boolean plain) {
        char separator = '?';
        for (java.util.Map.Entry<String, String> param : entrySet()) {
            builder.append(separator).append(plain ? param.getKey() : encode(param.getKey()));
            if (param.getValue() != null) {
                builder.append('=').append(plain ? param.getValue() : encode(param.getValue()));
            }
            separator = '&';
        }
        return builder;
    }

    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

}
