package shared.utils.net;

/**
 * A failed HTTP request: the HTTP status code (-1 when no answer came) and a message.
 */
public class HttpError {
    public final int code;
    public final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
