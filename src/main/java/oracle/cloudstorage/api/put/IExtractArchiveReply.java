package oracle.cloudstorage.api.put;

import java.util.Map;

/**
 * The reply to an archive upload. Its status and message are those the service reported for the
 * extraction.
 */
public interface IExtractArchiveReply extends IPutDataReply {

    int getNumberOfFilesCreated();

    /**
     * @return the status of each object that could not be created, by object name
     */
    Map<String, String> getErrors();

}
