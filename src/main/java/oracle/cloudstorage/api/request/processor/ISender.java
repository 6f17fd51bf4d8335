package oracle.cloudstorage.api.request.processor;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Sends a request and returns its response.
 */
public interface ISender {

    IResponse send(Logger logger, Marker marker, ISendable sendable);

}
