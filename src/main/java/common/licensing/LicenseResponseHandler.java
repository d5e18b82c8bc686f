package common.licensing;

import java.security.PublicKey;

/**
 * Validates a licence server response further (e.g. with the app's own server) before the
 * licence checker decides. A subclass gets onLicenseResponse and must end with one of the
 * handleLicenseResult calls.
 */
public abstract class LicenseResponseHandler {
    /**
     * Takes the outcome of the validation back to the licence checker.
     */
    public interface Continuation {
        void onResult(boolean passed, int code);
    }

    private Continuation continuation;

    public final void handle(PublicKey publicKey, int code, String data, String signature, Continuation continuation) {
        this.continuation = continuation;
        onLicenseResponse(publicKey, code, data, signature);
    }

    protected abstract void onLicenseResponse(PublicKey publicKey, int code, String data, String signature);

    /**
     * Ends the validation; a false passed refuses the licence whatever the response was, a true one
     * leaves the decision to the response.
     */
    protected void handleLicenseResult(boolean passed, PublicKey publicKey, int code, String data, String signature) {
        if (continuation != null) {
            continuation.onResult(passed, code);
            continuation = null;
        }
    }

    /**
     * Ends the validation without a verdict of its own: the response decides.
     */
    protected void handleLicenseResult(PublicKey publicKey, int code, String data, String signature) {
        handleLicenseResult(true, publicKey, code, data, signature);
    }
}
