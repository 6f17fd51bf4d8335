package oracle.cloudstorage.api.get;

import java.io.InputStream;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a get: its data is read before the reply is closed.
 */
public interface IGetObjectReply extends IReply {

    /**
     * @return the object's bytes, decrypted when the object carries envelope keys
     */
    InputStream getData();

}
