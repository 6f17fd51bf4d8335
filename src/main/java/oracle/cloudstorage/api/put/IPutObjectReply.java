package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.delete.IDeleteObjectReply;

public interface IPutObjectReply extends IPutDataReply {

    long getNumberOfBytesRead();

    /**
     * @return the reply of a delete that went before the upload, or null
     */
    IDeleteObjectReply getDeleteObjectReply();

}
