package lib.licensing.play.client.api;

/**
 * Hears the result of a licence check. The reasons are the licensing library's Policy codes
 * (LICENSED 0x0100, NOT_LICENSED 0x0231, RETRY 0x0123); applicationError gets its error codes.
 */
public interface LicenseResultCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
