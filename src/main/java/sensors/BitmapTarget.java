/*
 * Callback that stores each loaded bitmap in the given image cache, under the key fixed at
 * construction.
 */
package sensors;

import android.graphics.Bitmap;

class BitmapTarget implements ImageLoader.Callback<Bitmap> {
    private final String key;
    final ImageCache cache;

    BitmapTarget(ImageCache cache, String key) {
        this.cache = cache;
        this.key = key;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ImageCache.storeBitmap(cache, key, bitmap);
    }
}
