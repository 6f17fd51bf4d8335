package oracle.cloudstorage.api;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.retry.IRetryStrategy;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * A request being built. It is also the context of its reply: the container and object it names.
 */
public interface IRequestBuilder extends IReply.Context {

    ISession getSession();

    oracle.cloudstorage.api.queryparam.Map getQueryParams();

    /**
     * @return connect timeout in milliseconds of this request, or Session.MAX_NULL_TIMEOUT
     */
    long getConnectTimeout();

    /**
     * @return read timeout in milliseconds of this request, or Session.MAX_NULL_TIMEOUT
     */
    long getReadTimeout();

    /**
     * @return the retry strategy of this request, or null to use the session's
     */
    IRetryStrategy getRetryStrategy();

    /**
     * @return the request, built on the first call
     */
    ISendable getSendable();

    /**
     * Stages shared by the request kinds. C is the stage that follows the container.
     */
    interface RetryStrategy<C> extends Headers<C> {
        Headers<C> retry(IRetryStrategy retryStrategy);
    }

    interface Headers<C> {
        Headers<C> header(Header header);

        Headers<C> header(Map headers);

        C container(String container);
    }

    interface ObjectName<O> {
        O object(String object);
    }

    interface Send<R> {
        R send() throws RetryException;
    }

}
