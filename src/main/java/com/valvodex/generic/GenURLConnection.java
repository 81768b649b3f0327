/*
 * Downloads the whole body of one URL into a byte array, either on a private single-thread
 * executor with the result delivered on the main thread, or synchronously on the caller's thread.
 * Both paths end in the listener, which receives the id given at construction, a success flag and
 * the bytes. setUseCaches must be called before a download starts to affect it, and cancel shuts
 * the executor down.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GenURLConnection {
    public interface OnDownloadCompleteListener {
        /**
         * success is true exactly when data is non-null.
         */
        void onDownloadComplete(final @NonNull String id, boolean success, @Nullable byte[] data);
    }
    private final @NonNull String id;
    private final @NonNull OnDownloadCompleteListener downloadCompleteListener;
    private final @NonNull Handler handler;
    private final @NonNull ExecutorService executor;
    /**
     * Defaults to true and is read at the start of each download.
     */
    private boolean useCaches;

    public GenURLConnection(final @NonNull String id, final @NonNull OnDownloadCompleteListener downloadCompleteListener) {
        super();
        this.id = id;
        this.downloadCompleteListener = downloadCompleteListener;
        this.useCaches = true;
        this.handler = new Handler(Looper.getMainLooper());
        // One worker thread, so several execute calls run one after another in call order.
        this.executor = Executors.newSingleThreadExecutor((r) -> new Thread(r));
    }

    /**
     * Reads the body in 4096-byte chunks until read returns 0 or less. Any exception sets u to
     * null, which marks failure, so a partial body is dropped and null returned. An empty body
     * yields an empty array and counts as success.
     */
    protected @Nullable byte[] doInBackground(final @NonNull String url) {
        URL u = null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            u = new URL(url);
            URLConnection connection = u.openConnection();
            connection.setUseCaches(useCaches);

            InputStream is = connection.getInputStream();
            try {
                byte[] chunk = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(chunk)) > 0) {
                    buf.write(chunk, 0, bytesRead);
                }

            } catch (Exception e) {
                System.err.printf("Failed while reading bytes from %s: %s", u.toExternalForm(), e.getMessage());
                u = null;
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            System.err.printf("Failed while reading bytes from %s: %s", (u != null) ? u.toExternalForm() : url, e.getMessage());
            u = null;
            e.printStackTrace();
        }

        // u still holds the URL only if no step failed.
        return (u != null) ? buf.toByteArray() : null;
    }

    /**
     * Runs on the main thread after execute, and on the caller's thread after executeSynced.
     */
    protected void onPostExecute(@Nullable byte[] bytes) {
        downloadCompleteListener.onDownloadComplete(id, (bytes != null), bytes);
    }

    public void execute(final @NonNull String url) {
        executor.execute(() -> {
            final byte[] data = doInBackground(url);
            handler.post(() -> {
                onPostExecute(data);
            });
        });
    }

    /**
     * Blocks the calling thread for the whole download.
     */
    public void executeSynced(final @NonNull String url) {
        onPostExecute(doInBackground(url));
    }

    /**
     * With interrupt, the running download is interrupted and queued ones are dropped; without it,
     * queued downloads still finish. Either way the executor takes no new work.
     */
    public void cancel(boolean interrupt) {
        if (executor != null) {
            if (interrupt) {
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
        }
    }


    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

}
