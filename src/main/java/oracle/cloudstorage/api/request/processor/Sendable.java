/*
 * Turns a request builder's settings, a header map, the method, scope, URL, content and chunk size
 * into one snapshot that a sender reads through the ISendable getters. The constructor does all
 * the merging up front: it copies query parameters and headers, adds Accept and the session
 * storage token when they are absent, and resolves timeouts and chunk size against the session.
 * Each instance takes a number from a shared counter, which prefixes its log lines. Log events are
 * created on first request and build their text only when a logger calls toString.
 */
package oracle.cloudstorage.api.request.processor;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.URLStreamHandlerConfig;
import oracle.cloudstorage.api.queryparam.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;
import oracle.cloudstorage.api.session.Session;

/**
 * 
 * This class prepares requests for transmission.
 * 
 *
 */
public class Sendable implements ISendable {

  /**
   * Shared by every instance, and atomic, so instances built on different threads still get
   * distinct, increasing ids.
   */
  private static final AtomicLong nextId = new AtomicLong();

  /**
   * Printed in hex at the start of each log message; for example, the 255th instance created logs
   * as "ff: GET ...".
   */
  private final long tx = nextId.incrementAndGet();
  private final Method method;
  private final String url;
  private final Scope scope;
  private final Map queryParams = new Map();
  private final oracle.cloudstorage.api.header.Map headers = new oracle.cloudstorage.api.header.Map();
  private final HttpProxyConfig httpProxyConfig;
  private final URLStreamHandlerConfig urlStreamHandlerConfig;
  private final long connectTimeout;
  private final long readTimeout;
  private final int chunk;
  private final IContent content;
  /**
   * Null until a synchronized getter first asks for it, then reused for the life of this object.
   */
  private Object requestLogEvent = null;
  private Object responseLogEvent = null;

  /**
   * builder, builderHeaders and the builder's session are all dereferenced, so none may be null. A
   * chunk of -1 means the session's chunk size is used.
   */
  public Sendable(IRequestBuilder builder, oracle.cloudstorage.api.header.Map builderHeaders,
      Method method, Scope scope, String url, IContent content, int chunk) {
    this.method = method;
    this.scope = scope;
    this.url = url;
    queryParams.putAll(builder.getQueryParams());
    
    for (String key : builderHeaders.keySet()) {
      String value = builderHeaders.get(key);
      // Object-scope requests drop null-valued headers; other scopes keep them, and StandardSender
      // sends a null value as an empty string.
      if (scope == Scope.object && value == null) 
      {
        // Do not place null header on object requests
        continue;
      }
      headers.put(key, value);
    }   
    
   if (headers.get(Header.accept) == null) {
      // accept anything unless the caller asked otherwise
      headers.put(Header.accept.provide("*/*"));
    }
    
    ISession session = builder.getSession();
    // A storage token or basic auth header from the caller wins. The session token is added only
    // when neither is present and it is not blank, so a token of "  " adds nothing.
    if (!(headers.containsKey(Header.storageToken) || headers.containsKey(Header.basicAuthHeader))
      ) {
      String storageToken = session.getStorageToken();
      if (storageToken != null && (!storageToken.trim().isEmpty())) {
        headers.put(Header.storageToken.provide(storageToken));
      }
    }

    this.httpProxyConfig = session.getHttpProxyConfig();
    this.urlStreamHandlerConfig = session.getURLStreamHandlerConfig();
    long timeout = builder.getConnectTimeout();
    // The builder's timeout overrides the session's only when Session.isTimeoutSet accepts it;
    // otherwise the session value is used.
    this.connectTimeout = (Session.isTimeoutSet(timeout)) ? timeout : session.getConnectTimeout();
    timeout = builder.getReadTimeout();
    this.readTimeout = (Session.isTimeoutSet(timeout)) ? timeout : session.getReadTimeout();
    this.content = content;
    this.chunk = (chunk == -1) ? session.getChunk() : chunk;
 }

  public Method getMethod() {
    return method;
  }

  public Scope getScope() {
    return scope;
  }

  public String getUrl() {
    return url;
  }

  public Map getQueryParams() {
    return queryParams;
  }

  public oracle.cloudstorage.api.header.Map getHeaders() {
    return headers;
  }

  public HttpProxyConfig getHttpProxyConfig() {
    return httpProxyConfig;
  }
  
  public URLStreamHandlerConfig getURLStreamHandlerConfig() {
    return urlStreamHandlerConfig;
  }
  
  public int getConnectTimeout() {
    return (int) connectTimeout;
  }

  public int getReadTimeout() {
    return (int) readTimeout;
  }

  public int getChunk() {
    return chunk;
  }

  public IContent getContent() {
    return content;
  }
  
  /**
   * Returns an object that can be used by a log provider, 
   * as a facility to dump this object as a string in lazy fashion. 
   * 
   * @return lazy string representation of this request.
   * 
   */
  public final synchronized Object getRequestLogEvent() {
    buildRequestLogEvent();
    return requestLogEvent;
  }
  
  /**
   * Returns an object that can be used by a log provider,
   * as a facility to dump the response transcript in lazy fashion. 
   *
   * @param response the response, supposedly a result of transmission if it's possible
   * @return lazy string representation of the response.
   */
  public final synchronized Object getResponseLogEvent(IResponse response) {
    // Only the first response passed is recorded: once responseLogEvent exists, later calls return
    // it even for a different response.
    buildResponseLogEvent(response);
    return responseLogEvent;
  }
  
  
  @Override
  public String toString() {
    return buildRequestLogMessage();
  }
  
  private StringBuilder endpoint() {
    StringBuilder msg = new StringBuilder(Long.toHexString(tx)).append(": ").append(getMethod()).append(' ').append(getUrl());
    getQueryParams().appendTo(msg, true);
    return msg;
  }

  private String buildRequestLogMessage() {
    StringBuilder msg = endpoint();
    for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
      // Each header value is passed through header Map.mask together with its key before it is
      // written to the log.
      msg.append("\n  ").append(header.getKey()).append(':').append(oracle.cloudstorage.api.header.Map.mask(header.getKey(), header.getValue()));
    }
    return msg.toString();
  }

  private String buildResponseLogMessage(IResponse response) {
    StringBuilder msg = endpoint();
    msg.append("\n").append(response.getStatus());
    for (java.util.Map.Entry<String, List<Object>> header : response.getHeaders().entrySet()) {
      msg.append("\n  ").append(header.getKey()).append(':');
      // A multi-valued response header prints on one line, the first value after a space and the
      // rest after commas, as in "etag: a,b".
      char sep = ' ';
      for (Object value : header.getValue()) {
        msg.append(sep).append(oracle.cloudstorage.api.header.Map.mask(header.getKey(), value));
        sep = ',';
      }
    }
    String error = response.getErrorContent();
     if (error != null && !error.trim().isEmpty()) {
         msg.append("\n").append(error);

     }
    return msg.toString();
  }
  
  private void buildRequestLogEvent() {
    if (requestLogEvent != null) {
      return;
    }
    requestLogEvent = new Object() {
      private String msg = null;
      
      @Override
      public synchronized String toString() {
        // Built on the first toString and cached, so headers changed after that do not show in
        // later output.
        if (msg == null) {
          msg = buildRequestLogMessage();
        }
        return msg;
      }
    };
  }
  
  private void buildResponseLogEvent(IResponse response) {
    if (responseLogEvent != null) {
      return;
    }
    responseLogEvent = new Object() {
      private String msg = null;
      
      @Override
      public synchronized String toString() {
        if (msg == null) {
          // The response captured from the enclosing call is read only when the event is first
          // printed.
          msg = buildResponseLogMessage(response);
        }
        return msg;
      }
    };
  }

}
