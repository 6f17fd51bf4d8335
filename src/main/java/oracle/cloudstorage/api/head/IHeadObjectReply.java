package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a head on an object.
 */
public interface IHeadObjectReply extends IReply {
}
