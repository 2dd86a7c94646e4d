/*
 * Image lookup that merges requests for the same URL: get answers from the BitmapCache when it
 * can, otherwise records the callback in waiting and, for the first caller of a URL only, queues
 * one fetch through RequestQueue with a BitmapTarget. storeBitmap closes the round by caching a
 * non-null result, removing the URL's waiting list and calling each callback in order. waiting is
 * a plain HashMap shared by both paths, hence the main-thread rule.
 */
package sensors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads images by URL through a RequestQueue and keeps them in a BitmapCache. Callers waiting for
 * the same URL share one fetch. Use from the main thread only.
 */
public class ImageCache {

    public interface BitmapCache {
        Bitmap getBitmap(String key);

        void putBitmap(String key, Bitmap bitmap);
    }

    private final RequestQueue queue;
    private final BitmapCache cache;
    /**
     * Keyed by URL; an entry means a fetch is in flight. Example: two views ask for A before it
     * loads; the first creates the list and queues the fetch, the second only appends, and one
     * storeBitmap call serves both.
     */
    private final Map<String, List<ImageLoader.Callback<Bitmap>>> waiting =
            new HashMap<String, List<ImageLoader.Callback<Bitmap>>>();

    public ImageCache(RequestQueue queue, BitmapCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    /**
     * Delivers the cached bitmap at once, or after the fetch for the URL completes.
     */
    public void get(String url, ImageLoader.Callback<Bitmap> callback) {
        Bitmap bitmap = cache.getBitmap(url);
        if (bitmap != null) {
            callback.onBitmapLoaded(bitmap);
            return;
        }
        List<ImageLoader.Callback<Bitmap>> callbacks = waiting.get(url);
        if (callbacks == null) {
            callbacks = new ArrayList<ImageLoader.Callback<Bitmap>>();
            waiting.put(url, callbacks);
            // The list is registered before queue.add, and RequestQueue posts its result to the
            // main thread, so the callback added below is in place before any result can arrive.
            queue.add(url, new BitmapTarget(this, url));
        }
        callbacks.add(callback);
    }

    /**
     * Caches a loaded bitmap (a null one, from a failed fetch, is not cached) and hands it to
     * every caller waiting for the key.
     */
    public static void storeBitmap(ImageCache imageCache, String key, Bitmap bitmap) {
        if (bitmap != null) {
            imageCache.cache.putBitmap(key, bitmap);
        }
        List<ImageLoader.Callback<Bitmap>> callbacks = imageCache.waiting.remove(key);
        if (callbacks != null) {
            for (ImageLoader.Callback<Bitmap> callback : callbacks) {
                callback.onBitmapLoaded(bitmap);
            }
        }
    }
}
