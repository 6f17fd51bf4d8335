package oracle.cloud.storage;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;

/**
 * The configuration for Oracle Storage Cloud Service.
 */

public final class CloudStorageConfig implements Cloneable {

    /**
     * Nothing set here is checked when it is assigned. Each field keeps its value until its setter
     * is called again.
     */
    private String serviceName;
    private URL    serviceUrl;
    private String user;
    private char[] creds;
    private KeyPair keyPair;
    private String provider;
    /**
     * Defaults to 0 until set. No range is enforced on it here.
     */
    private int chunkSize;
    private String httpProxyUri;
    /**
     * Both timeouts start at -1 until set. The session builder receives them as milliseconds,
     * unchanged.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;
    private String logFilter;
    private String authProvider;
    private String servicePrefix;
    private boolean newestCopyRetrievalEnabled;

    /**
     * Constructor for {@code CloudStorageConfig}.  
     *
     */    
    public CloudStorageConfig() {
        // A null password marks that none has been set. clone() skips copying it in that case.
        this.creds = null;
    }

    /**
     * Gets the service name.
     * @return Cloud storage service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Sets the service name.
     * @param serviceName Cloud storage service name
     * @return this instance
     */
    public CloudStorageConfig setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    /**
     * Gets the service URL.
     * @return Cloud storage service URL
     */
    public URL getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Sets the service URL.
     * @param serviceUrl Cloud storage service URL
     * @return this instance
     * @throws MalformedURLException If the given URL is malformed
     */
    public CloudStorageConfig setServiceUrl(String serviceUrl)
                            throws MalformedURLException {
        // If the text cannot be parsed, the exception is thrown before the assignment, so the
        // previous URL stays.
        this.serviceUrl = new URL(serviceUrl);
        return this;
    } 

    /**
     * Sets the service URL.
     * @param url Cloud storage service URL
     * @return this instance
     */
    public CloudStorageConfig setServiceUrl(URL url) {
        this.serviceUrl = url;
        return this;
    }

    /**
     * Gets the username.
     * @return Cloud storage service user name
     */
    public String getUsername() {
        return user;
    }

    /**
     * Sets the username.
     * @param user Cloud storage service user name
     * @return this instance
     */
    public CloudStorageConfig setUsername(String user) {
        this.user = user;
        return this;
    }

    /**
     * Sets the password.
     * @param pass Cloud storage service password
     * @return this instance
     */
    public CloudStorageConfig setPassword(char[] pass) {
        // pass must not be null, because clone() on a null array throws NullPointerException.
        // Copying means the caller can later clear its own array without changing this config.
        this.creds = pass.clone();
        return this;
    }

    /**
     * Gets the password.
     * @return Cloud storage service password
     */
    public char[] getPassword() {
        // A copy, so a caller that clears the returned array leaves this config's password as is.
        return (creds == null) ? null : creds.clone();
    }

    /**
     * Gets the chunksize.
     * @return the chunk size
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Sets the chunksize.
     * @param chunkSize
     * @return this instance
     */
    public CloudStorageConfig setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    /**
     * Gets the http proxy uri.
     * @return the http proxy uri
     */
    public String getHttpProxyUri() {
        return httpProxyUri;
    }

    /**
     * Sets the http proxy uri.
     * @param httpProxyUri
     */
    public void setHttpProxyUri(String httpProxyUri) {
        // This setter returns nothing, so it cannot be chained like most of the others.
        this.httpProxyUri = httpProxyUri;
    }

    /**
     * Gets the connect timeout.
     * @return connect timeout in milliseconds
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Sets the connect timeout.
     * @param connectTimeout connect timeout in milliseconds
     * @return this instance
     */
    public CloudStorageConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

	 /**
     * Gets the read timeout.
     * @return read timeout in milliseconds
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sets the read timeout.
     * @param readTimeout
     * @return this instance
     */
    public CloudStorageConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }
	

	/**
     * Gets the log filter pattern.
     * @return log filter pattern
     */
    public String getLogFilter() {
        return logFilter;
    }

    /**
     * Sets the log filter pattern.
     * @param logFilter
     * @return this instance
     */
    public CloudStorageConfig setLogFilter(String logFilter) {
        this.logFilter = logFilter;
        return this;
    }

    /**
     * Gets the authentication provider.
     * @return Cloud storage service provider name
     */
    public String getAuthProvider() {
        return authProvider;
    }

    /**
     * Sets the authentication provider.
     * @param authProvider Cloud storage service provider name
     * @return this instance
     */
    public CloudStorageConfig setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
        return this;
    }

    /**
     * Gets the service prefix.
     * @return Cloud storage service prefix name
     */
    public String getServicePrefix() {
        return servicePrefix;
    }

    /**
     * Sets the service prefix.
     * @param servicePrefix Cloud storage service prefix name
     * @return this instance
     */
    public CloudStorageConfig setServicePrefix(String servicePrefix) {
        this.servicePrefix = servicePrefix;
        return this;
    }

    /**
     * Gets the key pair to be used for encryption and decryption
     * @return KeyPair used to encrypt object. Returns {@code null} if doesn't exist.
     * @see CloudStorageConfig#setKeyPair
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * Sets the key pair to use for encryption and decryption. 
     * For encryption of objects, use the public key from this KeyPair.
     * For decryption of objects, use the private key from this KeyPair.
     * @param keyPair key pair used to encrypt object
     * @return this instance
     */
    public CloudStorageConfig setKeyPair(KeyPair keyPair) {
        // A null key pair means no encryption. EncryptedCloudStorageImpl then refuses to store
        // objects until one is set.
        this.keyPair = keyPair;
        return this;
    }

    /**
     * Sets the name for this provider.
     * @param name 
     * @return this instance
     */
    public CloudStorageConfig setProvider(String name) {
        this.provider = name;
        return this;
    }

    /**get the name for this provider.
     * @return this String**/
    public String getProvider(){
    	return provider;
    }
    /**
     * Gets the newest copy retrieval enabled flag.
     * 
     * @return
     *         Flag indicating whether the newest copy retrieval is enabled.
     *         <LI><b>True</b>: objects retrieved with newest copy flag set to true.</LI>
     *         <LI><b>False</b>: default retrieval of objects from the container.</LI>
     */
    public boolean isNewestCopyRetrievalEnabled() {
		return newestCopyRetrievalEnabled;
	}
	
    /**
     * Sets the newest copy retrieval enabled flag.
     * @param newestCopyRetrievalEnabled
     *        Flag indicating whether the newest copy retrieval is enabled.
     *         <LI><b>True</b>: objects retrieved with newest copy flag set to true.</LI>
     *         <LI><b>False</b>: default retrieval of objects from the container.</LI>     
     */
	public void setNewestCopyRetrievalEnabled(boolean newestCopyRetrievalEnabled) {
		// When true, retrieveObject adds the header X-Newest: true to each get request.
		this.newestCopyRetrievalEnabled = newestCopyRetrievalEnabled;
	}

    /**
    * Returns the clone copy of this CloudStorageConfig.</P>
    *
    * @return a clone of this instance.
    */
    @Override
    public CloudStorageConfig clone() {
        // The copy is built through the setters rather than super.clone(). Because of that, every
        // field must also be listed here, or the copy silently keeps its default.
        CloudStorageConfig config =new CloudStorageConfig();
        config.setAuthProvider(this.authProvider);
        config.setChunkSize(this.chunkSize);
        config.setHttpProxyUri(this.httpProxyUri);
        config.setConnectTimeout(this.connectTimeout);
        config.setReadTimeout(this.readTimeout);
        if (this.creds != null) {
            // The guard is needed because setPassword would throw on null. The array is copied
            // here and again inside setPassword, so the two configs never share it.
            config.setPassword(this.creds.clone());
        }
        // The KeyPair is shared by reference, so both configs use the same key objects.
        config.setKeyPair(this.keyPair);
        config.setLogFilter(this.logFilter);
        config.setProvider(this.provider);
        config.setServiceName(this.serviceName);
        // The URL overload reuses the existing object and cannot throw MalformedURLException.
        config.setServiceUrl(this.serviceUrl);
        config.setServicePrefix(this.servicePrefix);
        config.setUsername(this.user);
        config.setNewestCopyRetrievalEnabled(this.newestCopyRetrievalEnabled);
        return config;
    }
}
