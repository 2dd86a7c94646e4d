/*
 * Holder of the Callback interface through which image results are delivered; it cannot be
 * instantiated.
 */
package sensors;

/**
 * Holds the callback that receives a loaded image.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public interface Callback<T> {
        /**
         * Called on the main thread; null when the image could not be loaded.
         */
        void onBitmapLoaded(T result);
    }
}
