package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.IReply;

public interface IAuthReply extends IReply {

    String getStorageUrl();

    String getStorageToken();

    /**
     * @return the token as it may be logged
     */
    String getMaskedStorageToken();

}
