/*
 * Wraps a low-level storage session so that uploads go out encrypted and downloads are accepted
 * only when they carry envelope-key metadata, on top of the inherited CloudStorageImpl behaviour.
 * The constructor builds and authenticates the session once. storeObject and retrieveObject then
 * use it with a fresh retry policy per request and the Basic authorization header computed at
 * construction. The wrap methods and rotateEncryptionKey keep each object's AES and HMAC keys
 * RSA-encrypted with the key pair's public key, with each encrypted key split across two metadata
 * entries. Low-level replies and retry failures are turned into the client's CloudException
 * subtypes.
 */
package oracle.cloud.storage.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import oracle.cloud.storage.CloudStorageConfig;
import oracle.cloud.storage.EncryptedCloudStorage;
import oracle.cloud.storage.exception.AccessDeniedException;
import oracle.cloud.storage.exception.AuthenticationException;
import oracle.cloud.storage.exception.CloudException;
import oracle.cloud.storage.exception.ExceptionUtil;
import oracle.cloud.storage.exception.SystemException;
import oracle.cloud.storage.model.Key;
import oracle.cloud.storage.model.StorageInputStream;
import oracle.cloud.storage.nls.ClientMessage;
import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.cipher.ICipher;
import oracle.cloudstorage.api.cipher.RSAEnvelopeCipher;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.HttpProxyConfig;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.api.session.SessionBuilder;

/**
 * Client for OracleCloud Storage Service.
 * <p>
 */
public final class EncryptedCloudStorageImpl extends CloudStorageImpl
       implements EncryptedCloudStorage {

    /**
     * Each RSA-encrypted key string is stored as two 256-character halves, taken with substring(0,
     * 256) and substring(256, 512). A string shorter than 512 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static final int ENVELOPE_KEY1_UPPER_BOUND = 256; //end index of the 1st part of the RSA-encrypted AES key
    private static final int ENVELOPE_KEY2_UPPER_BOUND = ENVELOPE_KEY1_UPPER_BOUND * 2; //end index of the 2nd part of the RSA-encrypted AES key
	/**
	 * Limits given to DefaultRetryStrategy: at most 180 seconds overall and at most 5 attempts per
	 * request.
	 */
	private static final int LLAPI_RETRY_MAXELAPSED_TIME = 180;
	private static final int LLAPI_RETRY_MAX_RETRY_COUNT = 5;
    /**
     * Name that retrieveObject looks for in the prefix-stripped metadata map to decide whether the
     * downloaded object is encrypted.
     */
    private static final String LLAPI_ENVELOPE_KEY1 = "Envelopekey1";
    
    /**
     * Assigned once in the constructor, then shared by storeObject and retrieveObject.
     */
    private ISession llapiSession;
     
    /**
     * The same instance is handed to the session builder, so setKeyPair can change the keys the
     * session encrypts with after construction.
     */
    private final ICipher cipher = new RSAEnvelopeCipher();
    
    /**
     * Base64 of the UTF-8 bytes of "user:password"; for example, user "u" and password "p" give
     * "u:p", which encodes to "dTpw".
     */
    private String encodedCredentails = null;
    /**
     * Sent on every put, head and get request issued by this class.
     */
    private String basicAuthHeader = null ;
	 

	
/**
 * A new instance is created for each request. It retries on the listed HTTP statuses and on
 * UnknownHostException and SocketTimeoutException, within the attempt and time limits above.
 */
private class DefaultRetryStrategy extends DefaultRetry {
	public DefaultRetryStrategy() {
	        super();
	        retryOn(Status.UNAUTHORIZED, Status.GATEWAY_TIMEOUT, Status.INTERNAL_SERVER_ERROR, Status.REQUEST_TIMEOUT, Status.SERVICE_UNAVAILABLE, Status.TOO_MANY_REQUESTS);
	        setMaxElapsedTime(LLAPI_RETRY_MAXELAPSED_TIME, TimeUnit.SECONDS);
	        setMaxAttempts(LLAPI_RETRY_MAX_RETRY_COUNT);
	        retryOn(UnknownHostException.class,SocketTimeoutException.class);			
		}
	}	
	

    /**
     * @param config
     */
    public EncryptedCloudStorageImpl(CloudStorageConfig config) {
        // super stores the config; this class later reads it through the inherited config field.
        super(config);

		// The session is built without a key pair too: setKeyPair gives its cipher one later.
		IAuthReply authReply = null;
		try {
			// Without a proxy URI the proxy host stays null and the port stays 0. A URI with no
			// explicit port yields -1 from getPort.
			String proxyHost = null;
			int proxyPort = 0;
			if (config.getHttpProxyUri() != null) {
				URI proxyUri = new URI(config.getHttpProxyUri());
				proxyHost = proxyUri.getHost();
				proxyPort = proxyUri.getPort();
			}
			HttpProxyConfig proxyConfig = new HttpProxyConfig(proxyHost,
					proxyPort);
			System.out.println("host:" + proxyHost + "port:" + proxyPort);
			// Timeouts come straight from the config, so unset values reach the builder as -1.
			llapiSession = new SessionBuilder()
					.httpProxyConfig(proxyConfig)
					.connect(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
					.read(config.getReadTimeout(), TimeUnit.MILLISECONDS)
					.cipher(cipher)
					.cipherKeys(config.getKeyPair()).session();
			// The service name is split at its first hyphen: "Storage-mydomain" has the hyphen at
			// index 7, giving "Storage" and "mydomain", and "a-b-c" gives "a" and "b-c". A name
			// with no hyphen makes substring(0, -1) throw, and that becomes a SystemException
			// below.
			String serviceName = config.getServiceName().substring(0, config.getServiceName().indexOf("-"));
			String domainId = config.getServiceName().substring(config.getServiceName().indexOf("-") + 1);
			// A null password makes new String throw NullPointerException, which is also reported
			// as a SystemException.
			encodedCredentails = DatatypeConverter.printBase64Binary((config.getUsername()
					+":"+new String(config.getPassword() )).getBytes("UTF-8"));
			basicAuthHeader = "Basic "+encodedCredentails;
			authReply =		llapiSession
								.auth()
								.retry(new DefaultRetryStrategy())
								.keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED))
								.url(config.getServiceUrl().toString())
								.user(serviceName, domainId,
										config.getUsername())
								.password(new String(config.getPassword()))
								.send();
			// This AuthenticationException is caught by the block below, so callers receive a
			// SystemException with it as the cause.
			if (!authReply.isSuccessful()) {
				throw new  AuthenticationException(authReply.getMessage());
			}      	
		}
		catch (Exception e) {

			// Every failure while building or authenticating, checked or unchecked, surfaces as
			// SystemException, and the object is never constructed.
			throw new SystemException("Failed to create a session.",e);
		}
	}
    
    /**
     * Read through the config each time, so a later setKeyPair takes effect here.
     */
    @Override
    public KeyPair getKeyPair() {
        return config.getKeyPair();
    }

    @Override
    public void rotateEncryptionKey(String container, String key, PrivateKey decryptionKey) {
        try {
            KeyPair keyPair = getKeyPair();
            
            Key object = describeObject(container, key);
            
            //retrieve the old AES key, decrypt it and encrypt it with the new public key
            StringBuffer oldKey = new StringBuffer();
            // Joining the two halves in order rebuilds the single encrypted string that decrypt
            // expects.
            oldKey.append(object.getMetadataValue("EnvelopeKey1"));
            oldKey.append(object.getMetadataValue("EnvelopeKey2"));
            SecretKey aes = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(oldKey.toString(), decryptionKey), "AES");
            String envelopeKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(aes.getEncoded(), keyPair.getPublic());
            updateObjectMetadata(container, key, "EnvelopeKey1", envelopeKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
            updateObjectMetadata(container, key, "EnvelopeKey2", envelopeKey.substring(ENVELOPE_KEY1_UPPER_BOUND, ENVELOPE_KEY2_UPPER_BOUND)); 
            
            oldKey = new StringBuffer();
            oldKey.append(object.getMetadataValue("DigestKey1"));
            oldKey.append(object.getMetadataValue("DigestKey2"));
            // The digest key is rebuilt as an HMACSHA256 key, matching createHMACKey on upload.
            SecretKey hmac = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(oldKey.toString(), decryptionKey), "HMACSHA256");
            String digestKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(hmac.getEncoded(), keyPair.getPublic());
            updateObjectMetadata(container, key, "DigestKey1", digestKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
            updateObjectMetadata(container, key, "DigestKey2", digestKey.substring(ENVELOPE_KEY1_UPPER_BOUND, ENVELOPE_KEY2_UPPER_BOUND));                       
        }
        catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped; failures from describeObject or
            // updateObjectMetadata propagate unchanged.
            throw new SystemException(ClientMessage.systemError(), e);
        }
    }

    /**
     * Generates a fresh AES key and HMAC key per call and writes their encrypted halves into the
     * caller's metadata map, which must be non-null and mutable. The returned filter encrypts with
     * the AES key and computes a digest with the HMAC key.
     */
    @Override
    protected oracle.cloudstorage.api.cipher.CryptoUtils.DigestInputStream wrapInboundInputStream(InputStream in, Map<String, String> metadata) {
        KeyPair keyPair = getKeyPair();
        // Checked before any key is generated, so no metadata is written when there is no pair.
        if (keyPair == null) {
            throw new IllegalStateException("No KeyPair found associated with this storage.");
        }

        //only encrypt data and calculate digest using the below combination of AES/HMAC keys. 
        try {
            SecretKey aes = oracle.cloudstorage.api.cipher.CryptoUtils.createAESKey();
            String envelopeKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(aes.getEncoded(), keyPair.getPublic());
            metadata.put("EnvelopeKey1", envelopeKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
            metadata.put("EnvelopeKey2", envelopeKey.substring(ENVELOPE_KEY1_UPPER_BOUND, ENVELOPE_KEY2_UPPER_BOUND));
            
            SecretKey hmac = oracle.cloudstorage.api.cipher.CryptoUtils.createHMACKey();
            String hmacKey = oracle.cloudstorage.api.cipher.CryptoUtils.encrypt(hmac.getEncoded(), keyPair.getPublic());
            metadata.put("DigestKey1", hmacKey.substring(0, ENVELOPE_KEY1_UPPER_BOUND));
            metadata.put("DigestKey2", hmacKey.substring(ENVELOPE_KEY1_UPPER_BOUND, ENVELOPE_KEY2_UPPER_BOUND));  
            
            return oracle.cloudstorage.api.cipher.CryptoUtils.createEncryptionFilter(in, aes, hmac);
        }
        catch (GeneralSecurityException e) {
            // The input is closed before rethrowing so that it is not left open; an error from
            // close is ignored so the security error is the one reported.
            try { in.close(); } catch (Exception ex) {}
            throw new SystemException(ClientMessage.systemError(), e);
        }
    }

    /**
     * Makes an extra describeObject request to fetch the object's metadata, then decrypts both
     * keys with the pair's private key. The stream is wrapped in a decryption filter and the
     * custom metadata is kept.
     */
    @Override
    protected StorageInputStream wrapOutboundInputStream(StorageInputStream in, String container, String key) {
        KeyPair keyPair = getKeyPair();
        if (keyPair == null) {
            throw new IllegalStateException("No KeyPair found associated with this storage.");
        }

        try {
            //retrieve the AES and HMAC keys, enveloped with the public key
            Key object = describeObject(container, key);
            
            StringBuffer envelopeKey = new StringBuffer();
            envelopeKey.append(object.getMetadataValue("EnvelopeKey1"));
            envelopeKey.append(object.getMetadataValue("EnvelopeKey2"));
            SecretKey aes = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(envelopeKey.toString(), keyPair.getPrivate()), "AES");

            StringBuffer digestKey = new StringBuffer();
            digestKey.append(object.getMetadataValue("DigestKey1"));
            digestKey.append(object.getMetadataValue("DigestKey2"));
            SecretKey hmac = new SecretKeySpec(oracle.cloudstorage.api.cipher.CryptoUtils.decrypt(digestKey.toString(), keyPair.getPrivate()), "HMACSHA256");
            
            // When there is no Digest entry, null is passed to the decryption filter.
            byte[] digest = null;
            if (object.getMetadataValue("Digest") != null) {
                digest = oracle.cloudstorage.api.cipher.CryptoUtils.hexStringToByteArray(object.getMetadataValue("Digest"));
            }

            InputStream decryptionStream = oracle.cloudstorage.api.cipher.CryptoUtils.createDecryptionFilter(in, aes, hmac, digest);
            in = new StorageInputStream(decryptionStream, in.getCustomMetadata());               
        }
        catch (GeneralSecurityException e) {
            throw new SystemException(ClientMessage.systemError(), e);
        }

        // Returns the wrapper when keys were found; the original stream is its inner source.
        return in;
    }
    

/**
 * Both the config and the shared cipher are updated, so the key-pair checks, the wrap methods and
 * the session's encryption all use the same pair.
 */
public void setKeyPair(KeyPair keyPair){
	this.config.setKeyPair(keyPair);
	cipher.setKeyPair(keyPair);}

	
/**
 * Uploads through the session with encrypt(), then issues a HEAD request to build the returned Key
 * from the stored ETag and metadata. The size is always passed as 0.
 */
@Override
public Key storeObject(String container, String key,
		String contentType, Map<String, String> icustomMetadata,
		InputStream iin) {
	// A null metadata map becomes an empty one, which normalization returns unchanged.
	Map<String, String> customMetadata = (icustomMetadata != null) ? icustomMetadata : new HashMap<String, String>();

	Map<String,String> normCustomMetadata  = normalizeInputObjectCustomMetadata(customMetadata);
	// Without a key pair the session would store the data unencrypted.
	if (getKeyPair() == null) {
		throw new IllegalStateException("No KeyPair found associated with this storage.");
	}

	// Custom metadata, an optional Content-Type and the Basic authorization header all travel in
	// this one header map.
	oracle.cloudstorage.api.header.Map headersMap = new oracle.cloudstorage.api.header.Map(normCustomMetadata);
	
	if (contentType!= null && !contentType.isEmpty()) {
		headersMap.put(Header.provide("Content-Type", contentType));
	}
	headersMap.put(Header.basicAuthHeader.provide(basicAuthHeader));

	IPutObjectReply putObjectReply =null;
	Key k = null;
	try {
		            putObjectReply =
		            		llapiSession.put()
		            		.retry(new DefaultRetryStrategy())
		            						.header(headersMap)
		            						.container(container)
		            						.object(key)
		            						.encrypt()
		            						.data(iin)
		            					.send();
		  // 202 ACCEPTED is treated as success as well.
		  if (putObjectReply.isSuccessful() || putObjectReply.getStatus().equals(Status.ACCEPTED)) {
			  // The English locale lets day and month names such as "Tue" and "Jun" parse whatever
			  // the default locale is. A parse failure becomes a SystemException below.
			  Date lastModified = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(putObjectReply.getHeader(Header.lastModified));

			  
			  IHeadObjectReply headObjectReply = llapiSession.head()
                  				 .retry(new DefaultRetryStrategy()) 
                  				 .header(Header.basicAuthHeader.provide(basicAuthHeader))
                                 .container(container).object(key)
                                 .send();
	        	if (headObjectReply.isSuccessful()) {
	        		k = Key.create(key, contentType, lastModified,
			                       0, headObjectReply.getHeader(Header.eTag), getMetaDataFromResponse(headObjectReply.getHeaders(),  "X-Object-Meta-"));
	        	} else if (headObjectReply.getStatus().equals(Status.FORBIDDEN)) {
	        		k = Key.create(key, contentType, lastModified,
			                       0, putObjectReply.getHeader(Header.eTag), getMetaDataFromResponse(headersMap,  "X-Object-Meta-"));
	        	} else {
	        		throw this.convertLlapiResponseToException(headObjectReply);
	        	}

		   }  else {
			   throw this.convertLlapiResponseToException(putObjectReply);
		   }
           		
           return k;
           
    	} catch (RetryException re) {
    		throw this.convertLlapiRetryExceptionToSystemException(re);
    	} catch (InterruptedException ie) {
    		throw new SystemException(ClientMessage.systemError(), ie);
    	} catch (ParseException pe) {
    		throw new SystemException(ClientMessage.systemError(), pe);
    	}

}

//Prefix every custom metadata key with "X-Object-Meta-", without doubling an existing prefix
private Map<String, String> normalizeInputObjectCustomMetadata (Map<String, String>
					customMetadata)
{
	// Null or empty input is returned as is, so null stays null.
	if (customMetadata == null || customMetadata.isEmpty()) {
		return customMetadata;
	}
	else
	{
		Map<String, String> normCustomMetadata = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> i = customMetadata.entrySet()
				.iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> pairs = i.next();
			String header = pairs.getKey();
			// replaceFirst removes the first occurrence anywhere, case-sensitively. "color" and
			// "X-Object-Meta-color" both become "X-Object-Meta-color"; if both are present,
			// HashMap iteration order decides which value is kept. "x-object-meta-color" becomes
			// "X-Object-Meta-x-object-meta-color".
			header = header.replaceFirst("X-Object-Meta-", "");
			normCustomMetadata.put("X-Object-Meta-" + header, pairs.getValue());
		}
		return normCustomMetadata;
	}
}

/**
 * Requests the newest copy when the config flag is set. The returned stream holds the reply open;
 * its data is returned without decryption here.
 */
@Override
public StorageInputStream retrieveObject(String container,
		String key) {
	
	StorageInputStream sis = null;
	IGetObjectReply getObjectReply = null;
	oracle.cloudstorage.api.header.Map headersMap = new oracle.cloudstorage.api.header.Map();
	if ((this.config.isNewestCopyRetrievalEnabled())) {
		headersMap.put(Header.provide("X-Newest", "true"));
	}
	try {
		getObjectReply =  llapiSession.get()
						.retry(new DefaultRetryStrategy())
											.header(headersMap)  
											.header(Header.basicAuthHeader.provide(basicAuthHeader))
											.container(container)
											.object(key)
											.send();

		if (getObjectReply.isSuccessful()) {
			//Retrieve and validate for custom metadata keys
        	Map<String, String> headers = getObjectReply.getHeaders();
        	Map<String,String> normHeaders;
        	if (headers != null && (normHeaders = getMetaDataFromResponse
        			(getObjectReply.getHeaders(), "X-Object-Meta-"))
        			.containsKey(LLAPI_ENVELOPE_KEY1)) {
        		    sis = new StorageInputStream (getObjectReply.getData(),
        		    		normHeaders,
					          getObjectReply);
		            return sis;
        		} else {
		            // Refusing objects without the envelope-key entry keeps plain objects from
		            // being returned through this encrypted client.
		            throw new SystemException(ClientMessage.systemError("", "Object is not encrypted."));
		        }
		} else {
			throw this.convertLlapiResponseToException(getObjectReply);
		  }

	} catch (RetryException re) {
		// Unlike storeObject, a retry exception here is wrapped directly and never becomes
		// AccessDeniedException.
		throw new SystemException(ClientMessage.systemError(), re);
	} catch (InterruptedException ie) {
		throw new SystemException(ClientMessage.systemError(), ie);
	} catch (CloudException ce) {
		// Converted response errors and the refusal above reach the caller as they are.
		throw ce;
	} catch (Exception e) {
		throw new SystemException(ClientMessage.systemError(), e);
	}finally{
	    try{
	    	// sis is set only on the success path, so every failure closes the reply, while on
	    	// success the stream the caller receives owns it.
	    	if (sis == null) {
		        if (getObjectReply != null) {
		            getObjectReply.close() ;
		        }
	        }
	    }
	    catch (IOException e) {
            // An exception thrown here replaces any exception already leaving the try block.
            throw new SystemException(ClientMessage.systemError(), e);
        }
	}
	
}

//Get the metadata key value pairs from the response and strip off the custom metadata key prefix ("X-Object-Meta-")
protected Map <String, String> getMetaDataFromResponse(Map<String, String> headers, String metaPrefix) {
	
		
	// A new mutable map is returned even for null or empty headers, so callers can use the result
	// without checking for null.
	Map<String, String> m = new HashMap<String, String>();
	if ( headers == null || headers.size() == 0){
		return m;
	}

    Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
    
    while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        String headerKey = pairs.getKey();
        String val = headers.get(headerKey);
        // Headers with null values are skipped.
        if (val != null) {
	        // Keys starting with the exact prefix or its all-lowercase form are kept, and
	        // normalizeKey is given the matching prefix. Any other header, including mixed forms
	        // such as "X-OBJECT-META-", is dropped.
	        if (headerKey.startsWith(metaPrefix)) {
	        	String normKey = normalizeKey(headerKey, metaPrefix);
	            m.put(normKey, val);
	        }
	        else
	            if (headerKey.startsWith(metaPrefix.toLowerCase(Locale.ENGLISH))) {
			        String normKey = normalizeKey(headerKey, metaPrefix.toLowerCase(Locale.ENGLISH));
			        m.put(normKey, val);
			    }
        }

    }

    return m;
	}

/**
 * Maps 401 to AuthenticationException, 403 to AccessDeniedException, and any other status to
 * SystemException carrying the status text and message. The exception is returned, not thrown;
 * callers throw it.
 */
protected CloudException convertLlapiResponseToException(IReply response) {
	
	String message = response.getMessage();
	CloudException e = null;
	if (response.getStatus() == Status.UNAUTHORIZED) {
		 e = new AuthenticationException(message);
	} else if (response.getStatus() == Status.FORBIDDEN) {
		e = new AccessDeniedException(message);
	} else {
		e = new SystemException(ClientMessage.systemError(response.getStatus().toString(), message));
	}
	
	ExceptionUtil.trimStackTrace(e, "convertLlapiResponseToException");
	
	return e;
	
}

protected CloudException convertLlapiRetryExceptionToSystemException(RetryException retryException) {
	
	
	CloudException e = null;

	if (retryException.getCause() != null) {
		Throwable cause = retryException.getCause();
		// Walks to the deepest cause in the chain.
		while (cause != null && cause.getCause() != null) {
			cause = cause.getCause();
		}
		// The message check ignores case, so "Server rejected operation" matches. This case
		// returns AccessDeniedException without trimming its stack trace.
		if (cause != null && cause instanceof ProtocolException && cause.getMessage()!= null && cause.getMessage().toLowerCase(Locale.ENGLISH).startsWith("server rejected operation")) {
			return new AccessDeniedException(cause.getMessage());
		}
	}
	
	// Any other retry failure is wrapped whole, keeping the full cause chain.
	e = new SystemException(ClientMessage.systemError(), retryException);
	
	ExceptionUtil.trimStackTrace(e, "convertLlapiResponseToException");
	
	return e;
}

}
