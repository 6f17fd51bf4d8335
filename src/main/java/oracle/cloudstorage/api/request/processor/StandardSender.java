/*
 * Sends an ISendable over HttpURLConnection and wraps the reply as an IResponse. send calls
 * connect, which builds the URL with query parameters, opens the connection (through a proxy or a
 * custom stream handler when configured), copies headers, timeouts and streaming mode, and streams
 * any content. send then builds a Response, which reads the status, picks the body stream and
 * copies the headers. A Transaction pairs the sendable with its connection and is logged twice:
 * before the response exists it prints the request, afterwards the response. On failure the
 * connection, if already opened, is disconnected before the exception leaves send.
 */
package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.text.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * 
 * An implementation of {@link ISender} based on {@link HttpURLConnection}.
 * 
 */
public class StandardSender implements ISender {
  private static final Logger logger = LoggerFactory.getLogger(StandardSender.class);
  /**
   * Used when the sendable's chunk size is 0; a negative size selects fixed-length mode or no
   * streaming mode instead.
   */
  private static final int DEFAULT_CHUNK_SIZE = 8192; 
   public IResponse send(Logger logger, Marker marker, ISendable sendable) {
    HttpURLConnection conn = null;
    try {
      // Runs before connect, so the updated user agent header is copied onto the connection and
      // appears in the request log.
      Strings.updateUserAgent(sendable.getHeaders());
      Transaction tx = connect(sendable);
      conn = tx.getConnection();
      // Logged before setResponse, so this line prints the request form of the transaction.
      logger.debug(marker, " Standard Request {}", tx);
      IResponse response = new Response(conn, sendable);
      tx.setResponse(response);
      logger.debug(marker, "Standard Response {}", tx);
      return response;
    } catch (RuntimeException e) {
      if (null != conn) {
        conn.disconnect();
      }
      // Unchecked exceptions are rethrown unchanged; checked ones such as IOException are wrapped
      // in RuntimeException, so send declares no checked exception.
      throw e;
    } catch (Exception e) {
      if (null != conn) {
        conn.disconnect();
      }
      throw new RuntimeException(e);
    }
  }

  private static class Transaction {
    private static final AtomicLong next = new AtomicLong();
    private final ISendable sendable;
    private final HttpURLConnection conn;
    /**
     * Set only after the headers are copied and only when there is content, so bodiless requests
     * never get the trace-level header comparison.
     */
    private Map<String, List<String>> requestHeaders;
    private IResponse response = null;
    /**
     * A value of -1 stays in the log when its step did not happen; for example, fixed remains -1
     * in chunked mode.
     */
    private long waitForOutputStream = -1;
    private int chunk = -1;
    private long fixed = -1;
    
    Transaction(ISendable sendable, HttpURLConnection conn) {
      this.sendable = sendable;
      this.conn = conn;
    }
    
    private String serializeRequest() {
      StringBuilder msg = new StringBuilder(sendable.getRequestLogEvent().toString());
      // trace the headers as the connection actually holds them, compared to the request
      if (logger.isTraceEnabled() && requestHeaders != null) {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, List<String>> header : requestHeaders.entrySet()) {
          values.setLength(0);
          for (Object value : header.getValue()) {
            values.append(value).append(',');
          }
          // Drops the trailing comma, and Math.max keeps an empty list at length 0, so values
          // ["a","b"] compare as "a,b".
          values.setLength(Math.max(0, values.length() - 1));
          if (!values.toString().equals(sendable.getHeaders().get(header.getKey()))) {
            msg.append("\n  ").append(header.getKey()).append(':').append(oracle.cloudstorage.api.header.Map.mask(header.getKey(), values)).append(" <=== modified");
          }
        }
        // Headers the request had but the connection does not report are flagged as removed; the
        // lookup uses the exact key.
        for (String key : sendable.getHeaders().keySet()) {
          if (requestHeaders.containsKey(key)) {
            continue;
          }
          msg.append("\n  ").append(key).append(" <=== removed");
        }
      }
      msg.append("\nConnect timeout: ").append(conn.getConnectTimeout()).append(", Read timeout: ").append(conn.getReadTimeout()).append("\nStreaming chunk size:").append(chunk)
      .append(", fixed streaming size:").append(fixed)
      .append(", duration waited for output stream ").append(waitForOutputStream).append("ms");
      return msg.toString();
    }
    
    private String serializeResponse() {
      return sendable.getResponseLogEvent(response).toString();
    }
    
    void setResponse(IResponse response) {
      this.response = response;
    }

    HttpURLConnection getConnection() {
      return conn;
    }
    
    @Override
    public String toString() {
      // If building the log text fails, the stack trace becomes the message, so logging this
      // object does not throw.
      try {
        return response == null ? serializeRequest() : serializeResponse();
      } catch (RuntimeException e) {
        StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        return s.toString();
      }
    }
  }

  protected InputStream getInputStream(HttpURLConnection connection,
      boolean error) throws IOException {
    InputStream inputStream;
    if (error) {
      inputStream = connection.getErrorStream();
    } else {
      inputStream = connection.getInputStream();
    }
    return inputStream;
  }

  protected OutputStream getOutputStream(URLConnection connection) throws IOException {
    try {
      return connection.getOutputStream();
    } catch (ProtocolException pe) {
      // don't send any content since server refused awaiting an answer
      if (pe.getMessage().equalsIgnoreCase("Server rejected operation")) {
        // A null return tells connect to skip writing the body; any other protocol failure
        // propagates.
        return null;
      }
      throw pe;
    }
  }
  
  protected Transaction connect(ISendable sendable) throws IOException {
    StringBuilder builder = new StringBuilder(sendable.getUrl().toString());
    sendable.getQueryParams().appendTo(builder, false);
    URL url = null;
    String urlString = builder.toString();
    

    // use the configured URL stream handlers, if any, for the matching protocol
    if (sendable.getURLStreamHandlerConfig()!=null) { 
      // A custom handler is used only when its protocol matches the URL prefix; an https URL with
      // only an http handler configured goes to new URL without a handler.
      if (sendable.getURLStreamHandlerConfig().
          getHttpURLStreamHandler()!=null &&
          urlString.startsWith("http://")) {
        url = new URL(null,urlString,
            sendable.getURLStreamHandlerConfig().
            getHttpURLStreamHandler());
      } else if (sendable.getURLStreamHandlerConfig().
          getHttpsURLStreamHandler()!=null &&
          urlString.startsWith("https://")) {
        url = new URL(null,urlString,
            sendable.getURLStreamHandlerConfig().
            getHttpsURLStreamHandler());
      } else {
        url = new URL(urlString);
      }
    } else {
      url = new URL(urlString); 
    }
    
    String proxyHost = null;
    int proxyPort = 0;
    if (sendable.getHttpProxyConfig() != null) {
      proxyHost = sendable.getHttpProxyConfig().getHost();
      proxyPort = sendable.getHttpProxyConfig().getPort();
    }
    
    HttpURLConnection connection = null;
    // A missing or empty proxy host means a direct connection; the proxy port matters only
    // together with a host.
    if (proxyHost != null && !proxyHost.isEmpty()) {
      Proxy proxy = new Proxy(Proxy.Type.HTTP, 
                     new InetSocketAddress(proxyHost, proxyPort));
      connection = (HttpURLConnection)url.openConnection(proxy);
    } else {
      connection = (HttpURLConnection) url.openConnection();
    }
    
    Transaction transaction = new Transaction(sendable, connection);
    connection.setRequestMethod(sendable.getMethod().name().toUpperCase());
    int chunk = sendable.getChunk();

    if (chunk == 0) {
        chunk = DEFAULT_CHUNK_SIZE;
    }
    
    long contentLength = -1;
    Map<String, List<Object>> headers = sendable.getHeaders().split();
    for (String key : headers.keySet()) {
        // the Expect header is only sent when content is streamed in chunks (chunk > 0)
        if (chunk<=0 && key.equalsIgnoreCase(Header.expect.key)) {
          continue;// don't send expect header for fixed streaming
        } 
       
        List<Object> values = headers.get(key);
        // An empty value list still sends the header, with an empty value.
        if (values.isEmpty()) {
            connection.addRequestProperty(key, "");
        }
        for (Object value : headers.get(key)) {
          // Only the first non-null Content-Length value is parsed; a non-numeric value throws
          // NumberFormatException, which send rethrows after disconnecting.
          if (contentLength < 0 && value != null 
              && key.equalsIgnoreCase(Header.contentLength.key)) {
            contentLength = Long.parseLong(value.toString());
          } 
          connection.addRequestProperty(key, (value == null) ? "" : value.toString());
        }
    }
    int timeout = sendable.getConnectTimeout();
    // A timeout of zero or less leaves the connection's own default in place.
    if (timeout > 0) {
      connection.setConnectTimeout(timeout);
    }
    timeout = sendable.getReadTimeout();
    if (timeout > 0) {
      connection.setReadTimeout(timeout);
    }
    connection.setDoInput(true);
    
    IContent content = sendable.getContent();
    // With no content the connection is returned without being opened; getResponseCode in Response
    // then makes the request.
    if (null == content) {
      return transaction;
    }
    connection.setDoOutput(true);
    // Chunked mode wins over a Content-Length header. Fixed-length mode needs a positive length;
    // with neither, the body is written with no streaming mode set.
    if (chunk > 0) {
      connection.setChunkedStreamingMode(chunk);
      transaction.chunk = chunk;
    } else if (contentLength > 0) {
          connection.setFixedLengthStreamingMode(contentLength);
          transaction.fixed = contentLength;
    }
    transaction.requestHeaders = connection.getRequestProperties();
    // Measures how long obtaining the output stream took, which includes connecting; the result
    // appears in the request log.
    long start = System.currentTimeMillis();
    
    // a null stream means the server rejected the operation; no content is sent then
    OutputStream outputStream = getOutputStream(connection);
    if (outputStream != null) {
      transaction.waitForOutputStream = (System.currentTimeMillis() - start);
      content.prepareForRead().streamTo(outputStream);
    }
    return transaction;
  }

  /**
   * Not static, so it calls the enclosing sender's getInputStream, which subclasses may override.
   */
  private class Response extends AbstractResponse {
    private final HttpURLConnection connection;
    private final int statusCode;
    private final InputStream inputStream;
    private final Future<String> futureMd5;
    private final Map<String, List<Object>> headers = new HashMap<String, List<Object>>();

    Response(HttpURLConnection connection, ISendable sendable) throws IOException {
      this.connection = connection;
      int statusCode = connection.getResponseCode();
      // a final 100 Continue is treated as a server error
      if (statusCode == 100) {
        statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
      }

      this.statusCode = statusCode;
      // Status 400 and above read the error stream and all others the normal stream; for example,
      // 404 uses getErrorStream and 201 uses getInputStream.
      inputStream = StandardSender.this.getInputStream(connection, statusCode >= 400);
      futureMd5 = (null == sendable.getContent()) ? null : sendable.getContent().getFutureMd5();

      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if ((header.getKey() == null) || (header.getKey().trim().isEmpty())) {
          continue; // ignoring null header, comes in sometime
        }
        List<Object> values = new ArrayList<Object>(header.getValue().size());
        for (String value : header.getValue()) {
          values.add(value);
        }
        // Keys are lowercased so lookups do not depend on the server's casing.
        headers.put(header.getKey().toLowerCase(), values);
      }
    }

    public int getStatus() {
      return statusCode;
    }

    public Map<String, List<Object>> getHeaders() {
      return headers;
    }

    public InputStream getInputStream() {
      return inputStream;
    }

    public void close() {
      // Closing a response disconnects the whole connection, not just the input stream.
      connection.disconnect();
    }
    
    public Future<String> getFutureMd5() {
      return futureMd5;
    }
  }

}
