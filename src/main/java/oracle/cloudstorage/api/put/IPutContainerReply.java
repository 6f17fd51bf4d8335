/*
 * The reply to a put that creates a container; it adds nothing to IReply.
 */
package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.IReply;

public interface IPutContainerReply extends IReply {
}
