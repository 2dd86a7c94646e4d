/*
 * Image fetcher used by ImageCache: add runs fetch on AsyncTask's shared thread pool and posts the
 * outcome to a handler on the main looper, so callbacks always run on the main thread. Nothing is
 * queued or merged here; each add is its own HTTP request.
 */
package sensors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images over HTTP on a background thread and delivers them on the main thread.
 */
public class RequestQueue {

    /**
     * Bound to the main looper, so the queue can be created on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hands the decoded bitmap, or null if the fetch or decode failed, to the callback on the main
     * thread.
     */
    public void add(final String url, final ImageLoader.Callback<Bitmap> callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapLoaded(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each limit is 15 seconds; the read timeout applies to each blocking read, not to the
            // whole download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which reaches the callback
                // like a failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w("RequestQueue", "Image fetch failed: " + url, e);
            return null;
        } finally {
            // disconnect runs on every path once a connection exists, after the stream has been
            // closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
