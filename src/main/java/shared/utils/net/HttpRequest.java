/*
 * Runs one request per start call on a shared thread pool. execute opens the connection, turns a
 * status outside 2xx into HttpStatusException and reads the body, then the worker posts the body
 * or an HttpError to the main thread. setMethod should come before start, since the worker reads
 * the method; the callback is read on the main thread only when the result arrives. cancel sets a
 * flag that is checked at delivery, so a result that was already posted is dropped as well.
 */
package shared.utils.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import shared.util.io.IoUtils;

/**
 * One HTTP request run on a background thread; the callback hears the body or the error on the
 * main thread, unless the request was cancelled.
 */
public class HttpRequest {
    public interface Callback {
        void onComplete(HttpRequest request, byte[] data, HttpError error);
    }

    /**
     * One cached pool serves every request: it reuses idle threads and makes new ones as needed.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String method = "GET";
    private Callback callback;
    private Future<?> task;
    private volatile boolean cancelled;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start(final String url) {
        task = executor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                HttpError error = null;
                try {
                    data = execute(url);
                } catch (HttpStatusException e) {
                    // Status errors keep the server's code. Any other failure, such as a bad URL
                    // or a connection error, gets -1, and String.valueOf turns a missing message
                    // into "null".
                    error = new HttpError(e.status, e.getMessage());
                } catch (Exception e) {
                    error = new HttpError(-1, String.valueOf(e.getMessage()));
                }
                final byte[] result = data;
                final HttpError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && callback != null)
                            callback.onComplete(HttpRequest.this, result, failure);
                    }
                });
            }
        });
    }

    private byte[] execute(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            int status = connection.getResponseCode();
            // Only 2xx reads a body: 204 passes, while 304 or 404 becomes an HttpStatusException.
            if (status < 200 || status >= 300)
                throw new HttpStatusException(status, connection.getResponseMessage());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copy(in, out, true);
            return out.toByteArray();
        } finally {
            // This is in finally, so the connection is released on errors too.
            connection.disconnect();
        }
    }

    /**
     * Stops the request; its callback is not called.
     */
    public void cancel(boolean mayInterrupt) {
        // The flag is set before the task is cancelled, so even a finished task's posted callback
        // is skipped.
        cancelled = true;
        if (task != null)
            task.cancel(mayInterrupt);
    }

    private static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
