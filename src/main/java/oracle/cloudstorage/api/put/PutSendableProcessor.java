/*
 * Uploads data to a storage service: container creation, archive uploads that the server unpacks,
 * and single-object uploads, each run through a ScopedRequestProcessor that sends the outer
 * builder's sendable. Archive and object uploads share BodyProcessor, which sets the content type
 * and optional Expect header, decides whether a retry can replay the body, and sends a HEAD on the
 * account when a response closes before the body was read. After a 201 or 202 object upload that
 * has a digest stream, the object reply step POSTs the computed digest back as object metadata,
 * retrying up to five times. If the POST cannot be confirmed, the step deletes the uploaded
 * object. Archive replies take their status, message, created-file count and per-file errors from
 * the XML body rather than from HTTP alone.
 */
package oracle.cloudstorage.api.put;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.cipher.CryptoUtils;
import oracle.cloudstorage.api.delete.IDeleteObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IProcessorFactory;
import oracle.cloudstorage.api.request.processor.IRequestProcessor;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.ScopedRequestProcessor;
import oracle.cloudstorage.api.request.processor.Sendable;
import oracle.cloudstorage.api.request.processor.SimpleXMLResponseParser;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.text.Marker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every request here uses the builder returned by getBuilder(), so headers added to its sendable,
 * such as Accept or the digest, stay set for later sends.
 */
public class PutSendableProcessor extends PutRequestProcessor
{

    public PutSendableProcessor(IProcessorFactory processorFactory)
    {
        super(processorFactory);
    }

    /**
     * Creates a container: the builder's sendable is sent once per attempt and the reply is built
     * from the raw HTTP result, with no body handling.
     */
    @Override
    public IPutContainerReply container() throws RetryException
    {
        ScopedRequestProcessor<IRequestBuilder, IPutContainerReply> processor =
            new ScopedRequestProcessor<IRequestBuilder, IPutContainerReply>(this) {

                @Override
                protected IResponse executeRequest(IRequestBuilder request)
                {
                    // Unlike BodyProcessor.executeRequest, this adds no Content-Type or Expect
                    // header before sending.
                    return PutSendableProcessor.this.send(logger, Marker.put.and(Marker.jaxrs), getSendable());
                }

                @Override
                protected IPutContainerReply buildReply(final IResponse response, final IReply.Context context)
                {
                    // The reply carries the HTTP headers, status code and error content unchanged.
                    final Map<String, List<Object>> headers = response.getHeaders();
                    final int statusCode = response.getStatus();
                    final String message = response.getErrorContent();
                    return new PutContainerReply(headers,
                                    statusCode, message, context);
                }
            };
        return processor.execute(getBuilder());
    }
    
    /**
     * Uploads an archive for the server to extract and parses the XML reply that asks for.
     */
    @Override
    public IExtractArchiveReply archive() throws RetryException
    {
        //add Accept header to ask for an xml response
    	this.getBuilder().getSendable().getHeaders().setHeader(Header.accept.provide("text/xml"));
    	
        // BodyProcessor supplies the request, retry and reset handling; only the reply parsing is
        // specific to archives.
        final BodyProcessor<IExtractArchiveReply> processor =
            new BodyProcessor<IExtractArchiveReply>(this) {
                @Override
                protected IExtractArchiveReply buildReply(final IResponse response, final IReply.Context context)
                {
                    return buildExtractArchiveReply(response, context);
                }
            };
        return processor.execute(getBuilder());
    }


    /**
     * Builds the object reply from the given response and attaches deleteObjectReply by overriding
     * getDeleteObjectReply in an anonymous PutObjectReply, so the reply returns exactly the
     * instance passed in, null included.
     */
    private IPutObjectReply buildObjectReply(final IResponse response, final long numberOfBytesRead,
       final IDeleteObjectReply deleteObjectReply, final IReply.Context context, final Future<String> futureMd5)
    {
        final Map<String, List<Object>> headers = response.getHeaders();
        final int statusCode = response.getStatus();
        final String message = response.getErrorContent();
        return new PutObjectReply(headers, statusCode, message,
                        numberOfBytesRead, futureMd5, context) {

                                        @Override
                                        public IDeleteObjectReply getDeleteObjectReply()
                                        {
                                            return deleteObjectReply;
                                        }
                };
    }

    /**
     * Starts from the HTTP status and error content and lets the XML body override them: a
     * non-empty response_body replaces the message, and a response_status replaces the code.
     */
    private IExtractArchiveReply buildExtractArchiveReply(final IResponse response, final IReply.Context context)
    {
        final Map<String, List<Object>> headers = response.getHeaders();
        int statusCode = response.getStatus();
        String message = response.getErrorContent();
        // The body is read once into a string and every later lookup parses this copy.
        final String body = response.readContent();
        SimpleXMLResponseParser parser = new SimpleXMLResponseParser(body);
        // Count of files the server reports as created from the archive.
        int created = parser.getInt(NUMBER_FILES_CREATED);        
        final Future<String> futureMd5 = response.getFutureMd5();

        //the body and status reported in the xml response take precedence over the http ones
        parser = new SimpleXMLResponseParser(body);
        // Each lookup builds a new parser over the same body string rather than reusing the
        // previous one.
        final String responseBody = parser.get(EXTRACT_ARCHIVE_RESPONSE_BODY);
        // A missing or empty response_body keeps the HTTP error content as the message.
        if (responseBody != null && !responseBody.isEmpty())
        {
            message = responseBody;
        }
        parser = new SimpleXMLResponseParser(body);
        final String responseStatus = parser.get(EXTRACT_ARCHIVE_RESPONSE_STATUS);
        if (responseStatus != null)
        {
            // Only the text before the first whitespace is parsed, e.g. "400 Bad Request" becomes
            // 400; parseInt throws if that part is not an integer.
            statusCode = Integer.parseInt(responseStatus.replaceFirst("\\s+.*", ""));
        }
        final IExtractArchiveReply reply = new ExtractArchiveReply(headers, statusCode, message, futureMd5, context, created);
        
        //errors listed in the response are added to the reply
        parser = new SimpleXMLResponseParser(body);
        String containerId = (context != null ? context.getContainerId() : null);
        // Keeps only the part before the first slash, e.g. "photos/raw" becomes "photos"; a slash
        // at index 0 leaves the id unchanged.
        if (containerId != null && (containerId.indexOf('/') > 0))
        {
        	containerId = containerId.substring(0, containerId.indexOf('/'));
        }
        // Errors listed in the body are added to the reply already built, using the trimmed
        // container id.
        parser.parseErrors(reply, containerId);
        
        return reply;
    }
    
    private final static Logger logger = LoggerFactory.getLogger(PutSendableProcessor.class);

    /**
     * At most five POST attempts to set the digest, with a 2000 ms pause after each attempt that
     * does not end the loop.
     */
    private static final int MAX_POST_DIGEST_RETRY_COUNT = 5;
    private static final int POST_DIGEST_RETRY_DELAY_IN_MSECS = 2000;

    /**
     * Tags in the XML reply, used as lookup keys for SimpleXMLResponseParser.
     */
    private static final String NUMBER_FILES_CREATED = "<number_files_created>";
    private static final String EXTRACT_ARCHIVE_RESPONSE_BODY = "<response_body>";
    private static final String EXTRACT_ARCHIVE_RESPONSE_STATUS = "<response_status>";

    /**
     * Base for requests that carry a body: it tracks whether the content was read or reset so that
     * a retry can replay it, and resets the server when a response closes before the body was
     * read.
     */
    abstract class BodyProcessor<P extends IPutDataReply>
         extends ScopedRequestProcessor<IPutRequestBuilder, P>
    {
        /**
         * Taken from the sendable once at construction; every retry sends this same content
         * object.
         */
        private final IContent content;
        /** true if the content stream has been reset for a retry */
        private boolean reset = false;
        
        BodyProcessor(final IRequestProcessor<?, ?> outer)
        {
            super(outer);
            this.content = getSendable().getContent();
        }

        /**
         * An unread body can be sent again as is; a read body allows a retry only if
         * content.reset() succeeds.
         */
        @Override
        protected boolean canRetry()
        {
            if (!content.hasBeenRead())
            {
                /** if the content has not been read yet no need to reset it */
                return true;
            }
            // The reset result is kept so that onResponseClosed knows the stream was rewound
            // rather than never read.
            reset = content.reset();
            return reset;
        }

        /**
         * Closes the body content when the request is released, so it must not be sent again after
         * this.
         */
        @Override
        public void releaseRequest()
            throws IOException
        {
            content.close();
        }

        @Override
        protected IResponse executeRequest(final IPutRequestBuilder request)
        {
            final ISendable sendable = this.getSendable();
            final oracle.cloudstorage.api.header.Map headers = sendable.getHeaders();
            final String contentType = PutSendableProcessor.this.getContentType("*/*");
            headers.put(Header.contentType.provide(contentType));
            if (request.isExpect100ContinueEnabled())
            {
                headers.put(Header.expect.provide());
            }

            return PutSendableProcessor.this.send(logger, Marker.put.and(Marker.jaxrs), sendable);
        }

        /**
         * Runs when a response closes: if the body was neither read nor reset, a HEAD on the
         * account is sent; otherwise the reset flag is cleared for the next attempt.
         */
        @Override
        protected void onResponseClosed(final IResponse response)
        {
            if (!content.hasBeenRead() && !reset)
            {
                /** the content was neither read nor reset, so the server
                 * is reset by executing a HEAD on the account.
                 */
                IResponse resetResponse = null;
                try
                {
                    try
                    {
                        // The HEAD reuses the upload's header map but targets the account URL with
                        // no content.
                        final ISendable sendable = new Sendable(PutSendableProcessor.this.getBuilder(), getSendable().getHeaders(),
                            Method.head, Scope.account,
                            PutSendableProcessor.this.getAccountUrl(), null, -3);
                        resetResponse = PutSendableProcessor.this.send(logger, Marker.put.and(Marker.jaxrs), sendable);

                        logger.debug(Marker.put.and(Marker.jaxrs), "Server reset by invoking HEAD on {}."
                            , this.getUrl());
                    }
                    finally
                    {
                        // The HEAD response is closed even when logging fails, and any exception
                        // is logged and not rethrown, so closing the original response is never
                        // interrupted.
                        if (resetResponse != null)
                        {
                            resetResponse.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(Marker.put.and(Marker.jaxrs), "Exception thrown resetting server for {} with response {}."
                        , this, response, e);
                }
            }
            else
            {
                // Clears the flag so that a later close is judged only by whether that attempt
                // read the body.
                reset = false;
            }
        }
    }  // close BodyProcessor

    /**
     * Calls execute on the following class for the :
     * <code>
     * final BodyProcessor<P> processor = new BodyProcessor<P>(this)
     * </code>
     * and execute the buildReply method.
     * @return      reply
     */
    @Override
    protected IPutObjectReply atomicObject(final IContent content
        , final IDeleteObjectReply deleteObjectReply)
    throws RetryException
    {
        // The body for this processor is the sendable's content captured by BodyProcessor; the
        // content parameter is used only for byte counts, MD5 and the digest.
        final BodyProcessor<IPutObjectReply> processor =
            new BodyProcessor<IPutObjectReply>(this) {
                @Override
                protected IPutObjectReply buildReply(final IResponse response, final IReply.Context context)
                {
                    IResponse finalResponse = response;
                    // With null content the reply reports 0 bytes read and no MD5 future.
                    final long numberOfBytesRead = content == null ? 0 : content.getNumberOfBytesRead();
                    final Future<String> futureMd5 = content == null ? null : content.getFutureMd5();
                    // The PUT's ETag values are kept so they can be copied onto a later POST
                    // response.
                    final List<Object> serverContentMd5List = response.getHeaders().get(Header.eTag.key);
                    String digest = null;
                    // The digest step runs only for 202 or 201 and only when the content exposes a
                    // digest stream.
                    if ((response.getStatus() == Status.ACCEPTED.getStatusCode() ||
                        response.getStatus() ==  Status.CREATED.getStatusCode()) &&
                        content != null && content.getDigestInputStream() != null)
                    {
                        final byte[] digestBytes = content.getDigestInputStream().getDigest();
                        // The raw digest bytes become a hex string, which both the reply and the
                        // POST use.
                        digest = CryptoUtils.byteArrayToHexString(digestBytes);
                        if (digest != null)
                        {
                            final Map<String, List<Object>> headers = response.getHeaders();
                            final List<Object> digestValues = new ArrayList<Object>();
                            digestValues.add(digest);
                            // Putting the digest into the PUT response headers lets the reply
                            // built from that response expose it.
                            headers.put(Header.digest.key, digestValues);

                            /** post the computed digest to the obj as x-object-meta-digest
                             */
                            
                            String lastModifiedPut = null;
                            // The first value of the PUT's last-modified header; if the header is
                            // absent, the first 200 or 202 from a POST is accepted without a
                            // timestamp check.
                            List<Object> lastModified = headers.get(Header.xLastModifiedTimestamp.key.toLowerCase());
                            if (lastModified != null)
                            {
                                lastModifiedPut = (String) lastModified.get(0);                            
                            }
                            
                            IResponse postDigestResponse = null;
                            IResponse deleteResponse = null;
                            try
                            {
                                
                                final oracle.cloudstorage.api.header.Map customHeadersMap = getSendable().getHeaders();
                                // The digest is added to the sendable's own header map, which
                                // every POST attempt sends.
                                customHeadersMap.put(Header.digest.key, digest);
                                
                                for (int i = 0; i < MAX_POST_DIGEST_RETRY_COUNT; i++)
                                {
                                    logger.debug(Marker.put.and(Marker.jaxrs), "Set the x-object-meta-digest to {} URL:{} retry#{}",
                                                    digest, this.getUrl(), i);
                                    // The previous attempt's response is closed before a new POST
                                    // replaces it.
                                    if (postDigestResponse != null)
                                        postDigestResponse.close();
                                    
                                    // The POST goes to the same object URL as the upload.
                                    final ISendable sendable = new Sendable(PutSendableProcessor.this.getBuilder(), customHeadersMap,
                                        Method.post, Scope.object,
                                        this.getSendable().getUrl(), null, -3);
                                    postDigestResponse = PutSendableProcessor.this.send(logger, Marker.put.and(Marker.jaxrs), sendable);
                                    
                                    if (((postDigestResponse.getStatus() == Status.OK.getStatusCode()) || 
                                        (postDigestResponse.getStatus() == Status.ACCEPTED.getStatusCode())))
                                    {
                                        // An earlier failed POST, closed above, no longer stands for
                                        // the reply.
                                        finalResponse = response;
                                        // Without a PUT timestamp there is nothing to compare, so
                                        // any 200 or 202 ends the loop.
                                        if (lastModified == null)                                   
                                        {
                                            postDigestResponse.close();
                                            finalResponse = response;
                                            break;
                                        }
                                        
                                        final List<Object> lastModifiedPost =
                                            postDigestResponse.getHeaders().get(Header.xLastModifiedTimestamp.key.toLowerCase());
                                        String lastModifiedPostDatetime = (String) lastModifiedPost.get(0);
                                        // The timestamps are compared as strings, and the POST's
                                        // must be strictly greater; an equal value counts as not
                                        // yet applied and leads to another attempt.
                                        if (lastModifiedPostDatetime.compareTo(lastModifiedPut) > 0)
                                        {
                                            // The POST response gets the PUT's ETag values before
                                            // it is closed.
                                            postDigestResponse.getHeaders().put(Header.eTag.key, serverContentMd5List);
                                            postDigestResponse.close();
                                            finalResponse = response;
                                            break;
                                        }
                                        else
                                        {
                                            logger.error(" POST last-modified-timestamp is not greater than PUT last-modified-timestamp. POST timestamp:"
                                                         + lastModifiedPostDatetime
                                                         + ", PUT timestamp:" + lastModifiedPut);
                                            logger.error ("Retrying POST to set digest again. Retry count " +(i+1));
                                        }
                                    }                                        
                                    else
                                    {
                                        finalResponse = postDigestResponse;
                                        // A 404 is retried until the last attempt, and any other
                                        // status fails at once; e.g. 404 on attempts 0 to 3
                                        // retries, while 404 on attempt 4 or a 500 on attempt 0
                                        // deletes the object.
                                        if ((postDigestResponse.getStatus() != Status.NOT_FOUND.getStatusCode())
                                               || i >=  (MAX_POST_DIGEST_RETRY_COUNT - 1)) 
                                        {
                                            logger.error("Failed to set the x-object-meta-digest for "
                                                + context.getContainerId()  + "/" + context.getObjectId());
                                            // The DELETE uses a new, empty header map, so the
                                            // digest header is not sent with it.
                                            final ISendable deleteSendable = new Sendable(PutSendableProcessor.this.getBuilder(), 
                                                new oracle.cloudstorage.api.header.Map(), 
                                                Method.delete,
                                                Scope.object, 
                                                this.getSendable().getUrl(), 
                                                null, 
                                                -3);

                                            deleteResponse = PutSendableProcessor.this.send(logger, Marker.put.and(Marker.jaxrs), 
                                                deleteSendable);
                                            // A DELETE status other than 204 is only logged, and
                                            // the reply still comes from the failed POST.
                                            if (deleteResponse.getStatus() != Status.NO_CONTENT.getStatusCode())
                                            {
                                                logger.error("Failed to delete the object "
                                                                + context.getContainerId()  + "/" + context.getObjectId());
                                            } 
                                            break;
                                        }
                                    }
                         
                                    try
                                    {
                                        // The pause also follows a timestamp mismatch on the fifth
                                        // attempt, so the loop can wait about 10 seconds in total;
                                        // after five mismatches the reply comes from the PUT
                                        // response.
                                        Thread.sleep(POST_DIGEST_RETRY_DELAY_IN_MSECS);
                                    }
                                    catch (final InterruptedException e)
                                    {
                                        logger.error(Marker.put.and(Marker.jaxrs), "InterruptedException caught while setting the x-object-meta-digest.");
                                        // An interrupt ends the retry loop early and stays set for
                                        // the caller. finalResponse then gives the reply even
                                        // though the digest may not have been set.
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                            }                          
                            finally
                            {
                                // These closes run on every exit from the loop, including a break
                                // or an exception.
                                if (deleteResponse != null)
                                {
                                    deleteResponse.close();
                                }
                                // A failed POST's response gives the reply and is closed after it.
                                if (postDigestResponse != null && postDigestResponse != finalResponse)
                                {
                                    postDigestResponse.close();
                                }
                            } 
                        }
                    }

                    // finalResponse is the PUT response unless a POST failed with a status other
                    // than 200 or 202. execute closes the PUT response; this closes a POST's.
                    final IPutObjectReply reply = buildObjectReply(finalResponse, numberOfBytesRead, deleteObjectReply, context, futureMd5);
                    if (finalResponse != response)
                    {
                        finalResponse.close();
                    }
                    return reply;
                }
            };
        // Runs the upload with the outer builder; the reply is whatever buildReply returns for the
        // final attempt.
        return processor.execute(getBuilder());
    }

}
