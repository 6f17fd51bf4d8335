/*
 * Holds header names and values in a TreeMap ordered without regard to case, so puts and lookups
 * ignore case. It adds helpers that take a Header, splits values into lists, and masks secret
 * values for logging.
 */
package oracle.cloudstorage.api.header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Request headers, by name regardless of case.
 */
public class Map extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Case-insensitive too, so mask hides x-auth-token as well as X-Auth-Token.
     */
    private static final Set<String> SECRETS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    static {
        SECRETS.addAll(Arrays.asList(Header.storageToken.key, Header.storagePass.key, Header.basicAuthHeader.key));
    }

    public Map() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public Map(final java.util.Map<String, String> headers) {
        // this() sets the case-insensitive order before copying, so source keys that differ only
        // in case end up as a single entry.
        this();
        putAll(headers);
    }

    public String put(final Header header) {
        // A constant that was never given a value puts its name with a null value.
        return put(header.key, header.value);
    }

    public String setHeader(final Header header) {
        return put(header);
    }

    public String get(final Header header) {
        return get(header.key);
    }

    public boolean containsKey(final Header header) {
        return containsKey(header.key);
    }

    /**
     * @return the values of each header, split at commas; an empty list for a null value
     */
    public java.util.Map<String, List<Object>> split() {
        // A LinkedHashMap keeps this map's sorted order in the result.
        final java.util.Map<String, List<Object>> split = new LinkedHashMap<String, List<Object>>();
        for (java.util.Map.Entry<String, String> header : entrySet()) {
            final String value = header.getValue();
            // A limit of -1 keeps empty parts, so a,,b, gives a, empty, b, empty. Parts are not
            // trimmed, so a, b gives a and a part with a leading space.
            split.put(header.getKey(), value == null ? new ArrayList<Object>()
                : new ArrayList<Object>(Arrays.asList((Object[]) value.split(",", -1))));
        }
        return split;
    }

    /**
     * @return the value as it may be logged: tokens, passwords and authorization are hidden
     */
    public static String mask(final String key, final Object value) {
        if (value == null) {
            return null;
        }
        // Hidden by name alone, whatever the value holds.
        return SECRETS.contains(key) ? "****" : value.toString();
    }

}
