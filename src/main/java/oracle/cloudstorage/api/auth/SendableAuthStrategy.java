/*
 * Sends an auth request through a SendableProcessor and keeps its reply. A flag guarded by this
 * object's monitor makes waitForAuth block while an authentication is running.
 */
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.request.processor.SendableProcessor;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.text.Marker;

/**
 * Sends the auth request through the session and keeps the reply. Requests made while it
 * authenticates wait for it.
 */
public class SendableAuthStrategy implements IAuthStrategy {

    private IAuthReply reply = null;

    private boolean authenticating = false;

    @Override
    public synchronized IAuthReply getReply() {
        return reply;
    }

    protected synchronized void setReply(final IAuthReply reply) {
        this.reply = reply;
    }

    @Override
    public synchronized void waitForAuth() throws InterruptedException {
        // Loops because wait can return before the flag has been cleared.
        while (authenticating) {
            wait();
        }
    }

    @Override
    public IAuthReply authenticate(final IAuthRequestBuilder builder) throws RetryException {
        // Only the flag is set under the lock. The send runs outside it, so getReply and
        // waitForAuth are not blocked for the length of the network call.
        synchronized (this) {
            authenticating = true;
        }
        try {
            final SendableProcessor<IAuthRequestBuilder, IAuthReply> processor =
                new SendableProcessor<IAuthRequestBuilder, IAuthReply>(null, Marker.auth, false, AuthReply::new);
            processor.setBuilder(builder);
            final IAuthReply authReply = processor.send();
            // Stored before the flag is cleared, so a thread woken in waitForAuth reads the new
            // reply.
            setReply(authReply);
            return authReply;
        } finally {
            synchronized (this) {
                authenticating = false;
                notifyAll();
            }
        }
    }

}
