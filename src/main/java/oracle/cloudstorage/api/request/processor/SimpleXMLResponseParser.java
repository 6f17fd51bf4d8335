package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.put.IExtractArchiveReply;

/**
 * Reads elements from a small XML body by their tags, e.g. get("&lt;response_status&gt;").
 */
public class SimpleXMLResponseParser {

    private final String body;

    public SimpleXMLResponseParser(final String body) {
        this.body = (body == null) ? "" : body;
    }

    /**
     * @param tag the opening tag, angle brackets included
     * @return the text of the first such element, or null when there is none
     */
    public String get(final String tag) {
        return get(body, tag);
    }

    /**
     * @return the number in the first such element, or 0 when there is none
     */
    public int getInt(final String tag) {
        final String value = get(tag);
        return (value == null || value.isEmpty()) ? 0 : Integer.parseInt(value);
    }

    /**
     * Adds each object of the errors element to the reply's errors, named without the leading
     * "/container/".
     */
    public void parseErrors(final IExtractArchiveReply reply, final String containerId) {
        final String errors = get("<errors>");
        if (errors == null) {
            return;
        }
        final String prefix = "/" + containerId + "/";
        for (int i = errors.indexOf("<object>"); i >= 0; i = errors.indexOf("<object>", i + 1)) {
            final String object = errors.substring(i);
            final String name = get(object, "<name>");
            reply.getErrors().put(name.startsWith(prefix) ? name.substring(prefix.length()) : name,
                get(object, "<status>"));
        }
    }

    private static String get(final String text, final String tag) {
        final int start = text.indexOf(tag);
        final int end = text.indexOf("</" + tag.substring(1), start);
        if (start < 0 || end < 0) {
            return null;
        }
        return text.substring(start + tag.length(), end).trim().replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

}
