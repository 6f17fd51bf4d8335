/*
 * Sends the three kinds of put a put builder makes: send uploads an object, container creates a
 * container, and archive uploads an archive for extraction.
 */
package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.request.processor.IRequestProcessor;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Sends puts; send() uploads an object.
 */
public interface IPutRequestProcessor extends IRequestProcessor<IPutRequestBuilder, IPutObjectReply> {

    IPutContainerReply container() throws RetryException;

    IExtractArchiveReply archive() throws RetryException;

}
