package oracle.cloudstorage.api.request;

/**
 * What a request is about: the account, one of its containers, or an object in a container.
 */
public enum Scope {
    account, container, object
}
