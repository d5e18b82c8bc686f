// Stand-in for Firebase Storage's com.google.firebase.storage.FileDownloadTask: fetches the
// reference's HTTP address (see FirebaseStorage) into the file on a background thread, reports
// progress and completes on the main looper. HTTP 404 fails with ERROR_OBJECT_NOT_FOUND (-13010);
// no connection (or a server error) is retried until the storage's max download retry time has
// passed, then fails with ERROR_RETRY_LIMIT_EXCEEDED (-13030).
package com.google.firebase.storage;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private static final String TAG = "FileDownloadTask";
    private static final int PROGRESS_STEP = 256 * 1024;

    private final StorageReference reference;
    private final File destination;

    /**
     * Snapshots here are built with a null error and have no getter for it, where the real
     * snapshot reports a failure through getError.
     */
    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final Exception error;

        TaskSnapshot(long bytesTransferred, long totalByteCount, Exception error) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.error = error;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageReference getStorage() {
            return reference;
        }

        public FileDownloadTask getTask() {
            return FileDownloadTask.this;
        }
    }

    FileDownloadTask(StorageReference reference, File destination) {
        this.reference = reference;
        this.destination = destination;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "FileDownloadTask").start();
    }

    private void download() {
        long deadline = System.currentTimeMillis() + reference.getStorage().getMaxDownloadRetryTimeMillis();
        long backoff = 1000;
        int lastHttpCode = 0;
        Exception lastError = null;
        String url = reference.getUrl();
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                int code = connection.getResponseCode();
                lastHttpCode = code;
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    finishWithError(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, code, null));
                    return;
                }
                if (code >= 200 && code < 300) {
                    copy(connection);
                    return;
                }
                if (code < 500 && code != 408 && code != 429) {
                    // HTTP 401 maps to ERROR_NOT_AUTHORIZED here, while the real library gives
                    // ERROR_NOT_AUTHENTICATED for 401 and keeps ERROR_NOT_AUTHORIZED for 403.
                    int error = (code == 401 || code == 403) ? StorageException.ERROR_NOT_AUTHORIZED : StorageException.ERROR_UNKNOWN;
                    finishWithError(new StorageException(error, code, new IOException("HTTP " + code + " for " + url)));
                    return;
                }
                lastError = new IOException("HTTP " + code + " for " + url);
            } catch (java.net.MalformedURLException e) {
                finishWithError(new StorageException(StorageException.ERROR_UNKNOWN, 0, e));
                return;
            } catch (IOException e) {
                lastError = e;
            } finally {
                if (connection != null) connection.disconnect();
            }
            if (System.currentTimeMillis() + backoff > deadline) {
                finishWithError(new StorageException(StorageException.ERROR_RETRY_LIMIT_EXCEEDED, lastHttpCode, lastError));
                return;
            }
            Log.d(TAG, "retrying " + url + " after " + lastError);
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                finishWithError(new StorageException(StorageException.ERROR_CANCELED, lastHttpCode, e));
                return;
            }
            backoff = Math.min(backoff * 2, 30000);
        }
    }

    private void copy(HttpURLConnection connection) {
        long total = connection.getContentLengthLong();
        long done = 0;
        long reported = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= PROGRESS_STEP) {
                    reported = done;
                    postProgress(new TaskSnapshot(done, total, null));
                }
            }
        } catch (IOException e) {
            finishWithError(new StorageException(StorageException.ERROR_UNKNOWN, 200, e));
            return;
        }
        final TaskSnapshot last = new TaskSnapshot(done, total < 0 ? done : total, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyProgress(last);
                succeed(last);
            }
        });
    }

    private void postProgress(final TaskSnapshot snapshot) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyProgress(snapshot);
            }
        });
    }

    private void finishWithError(final StorageException error) {
        Log.w(TAG, reference.getUrl() + ": " + error.getMessage() + " (HTTP " + error.getHttpResultCode() + ")");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fail(error);
            }
        });
    }
}
