package oracle.cloudstorage.api.put;

import java.util.concurrent.Future;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a put that sent data.
 */
public interface IPutDataReply extends IReply {

    /**
     * @return the hex MD5 of the bytes sent, to compare with the ETag
     */
    Future<String> getFutureMd5();

}
