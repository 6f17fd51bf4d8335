package oracle.cloudstorage.api.request;

/**
 * HTTP methods, sent in upper case.
 */
public enum Method {
    get, head, post, put, delete
}
