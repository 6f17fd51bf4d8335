package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.queryparam.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;

/**
 * 
 * A ISendable represents a request ready for transmission.
 * <p>It exposes an exhaustive set of its properties.
 * 
 *
 */
public interface ISendable {

  /**
   * @return ISendable http method
   */
  Method getMethod();
  
  /**
   * @return ISendable scope
   */
  Scope getScope();
  
  /**
   * @return ISendable url
   */
  String getUrl();
  
  /**
   * @return ISendable query parameters
   */
  Map getQueryParams();
  
  /**
   * @return ISendable request headers
   */
  oracle.cloudstorage.api.header.Map getHeaders();
  
  /**
   * @return ISendable http proxy configuration.
   */
  HttpProxyConfig getHttpProxyConfig();
  
  /**
   * @return ISendable connection timeout in milliseconds
   */
  int getConnectTimeout();
  
  /**
   * @return ISendable read timeout in milliseconds
   */
  int getReadTimeout();
  
  /**
   * @return ISendable chunk size
   */
  int getChunk();
  
  /**
   * @return ISendable request content
   */
  IContent getContent();
  
  /**
   * @return request log event, lazily created when toString is called on this object
   */
  Object getRequestLogEvent();

  /**
   * @param response the response, supposedly a result of transmission if it's possible
   * @return response log event, lazily created when toString is called on this object
   */
  Object getResponseLogEvent(IResponse response);
  
  /**
   * 
   * @return your own URL handlers for the given Session
   */

  URLStreamHandlerConfig getURLStreamHandlerConfig();
  
}
