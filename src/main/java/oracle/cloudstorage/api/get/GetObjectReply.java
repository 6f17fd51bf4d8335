/*
 * Keeps the response body and has the session decrypt it on first access.
 */
package oracle.cloudstorage.api.get;

import java.io.InputStream;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.request.processor.IResponse;

public class GetObjectReply extends Reply implements IGetObjectReply {

    private final InputStream body;

    private final ISession session;

    private InputStream data = null;

    public GetObjectReply(final IResponse response, final IGetRequestBuilder builder) {
        super(response, builder);
        this.body = response.getInputStream();
        // The session comes from the builder, which also serves as this reply's context.
        this.session = builder.getSession();
    }

    @Override
    public InputStream getData() {
        // Decryption is set up once; later calls return the same stream object instead of wrapping
        // the body again.
        if (data == null) {
            data = session.decrypt(this, body);
        }
        return data;
    }

}
