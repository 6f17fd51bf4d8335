/*
 * Reads the storage URL and token that an auth response carries in its headers. Each getter
 * returns null when its header is absent. The masked form passes the token and its header name to
 * the header Map's mask.
 */
package oracle.cloudstorage.api.auth;

import java.util.List;
import java.util.Map;

import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.request.processor.IResponse;

public class AuthReply extends Reply implements IAuthReply {

    public AuthReply(final IResponse response, final Context context) {
        super(response, context);
    }

    public AuthReply(final Map<String, List<Object>> headers, final int statusCode, final String message,
        final Context context) {
        super(headers, statusCode, message, context);
    }

    @Override
    public String getStorageUrl() {
        return getHeader(Header.storageUrl);
    }

    @Override
    public String getStorageToken() {
        return getHeader(Header.storageToken);
    }

    @Override
    public String getMaskedStorageToken() {
        return oracle.cloudstorage.api.header.Map.mask(Header.storageToken.key, getStorageToken());
    }

}
