package oracle.cloudstorage.api.request.processor;

import java.util.function.BiFunction;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.text.Marker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the builder's request, with retries, and builds the reply from the response.
 */
public class SendableProcessor<B extends IRequestBuilder, R extends IReply> extends RequestProcessor<B, R> {

    private static final Logger logger = LoggerFactory.getLogger(SendableProcessor.class);

    private final Marker marker;

    private final boolean streaming;

    private final BiFunction<IResponse, B, R> replies;

    /**
     * @param streaming true when the reply reads the body after send returns, and closes the
     *            response itself
     * @param replies builds the reply from the response and the builder
     */
    public SendableProcessor(final IProcessorFactory processorFactory, final Marker marker, final boolean streaming,
        final BiFunction<IResponse, B, R> replies) {
        super(processorFactory);
        this.marker = marker;
        this.streaming = streaming;
        this.replies = replies;
    }

    @Override
    public R send() throws RetryException {
        final ScopedRequestProcessor<B, R> processor = new ScopedRequestProcessor<B, R>(this) {

            @Override
            protected IResponse executeRequest(final B request) {
                return SendableProcessor.this.send(logger, marker.and(Marker.jaxrs), getSendable());
            }

            @Override
            protected R buildReply(final IResponse response, final IReply.Context context) {
                return replies.apply(response, getBuilder());
            }

            @Override
            protected boolean keepsResponseOpen() {
                return streaming;
            }
        };
        return processor.execute(getBuilder());
    }

}
