package oracle.cloudstorage.text;

import org.slf4j.MarkerFactory;

/**
 * Log markers: one for each kind of request, and jaxrs for the transport.
 */
public enum Marker {

    auth, get, head, post, put, delete, copy, jaxrs;

    public final org.slf4j.Marker marker = MarkerFactory.getDetachedMarker(name());

    /**
     * @return a marker that holds this one and the other
     */
    public org.slf4j.Marker and(final Marker other) {
        final org.slf4j.Marker both = MarkerFactory.getDetachedMarker(name() + "." + other.name());
        both.add(marker);
        both.add(other.marker);
        return both;
    }

}
