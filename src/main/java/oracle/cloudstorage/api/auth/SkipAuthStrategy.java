package oracle.cloudstorage.api.auth;

import java.util.Collections;
import java.util.List;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;

/**
 * For requests that carry their own credentials: the session knows the storage URL without
 * authenticating.
 */
public class SkipAuthStrategy extends SendableAuthStrategy {

    public void skipAuth(final String storageUrl) {
        final List<Object> url = Collections.<Object>singletonList(storageUrl);
        setReply(new AuthReply(Collections.singletonMap(Header.storageUrl.key, url), Status.OK.getStatusCode(), null,
            null));
    }

}
