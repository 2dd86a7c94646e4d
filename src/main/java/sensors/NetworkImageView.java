/*
 * ImageView that loads its picture through an ImageCache: setImageUrl records the current URL,
 * shows the default at once and asks the cache, whose callback applies a result only while that
 * URL is still current. url and defaultImageResId decide what showDefault draws.
 */
package sensors;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows an image loaded from a URL, or its default image while there is none.
 */
public class NetworkImageView extends ImageView {

    private String url;
    private int defaultImageResId;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
        // With a URL set, the loaded or pending image is left alone; the new default shows on the
        // next setImageUrl.
        if (url == null) {
            showDefault();
        }
    }

    /**
     * Shows the default image until the URL's image arrives. A result for a URL that was
     * replaced in the meantime is dropped.
     */
    public void setImageUrl(final String url, ImageCache imageCache) {
        // The field is set before get because a cache hit calls back at once and must match.
        // Example: setImageUrl(A) then setImageUrl(B) before A loads; A's callback finds B in url
        // and is ignored. A null result also leaves the default.
        this.url = url;
        showDefault();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        imageCache.get(url, new ImageLoader.Callback<Bitmap>() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null && url.equals(NetworkImageView.this.url)) {
                    setImageBitmap(bitmap);
                }
            }
        });
    }

    private void showDefault() {
        // Zero means no default image, so the view is cleared rather than left showing an older
        // picture.
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            setImageDrawable(null);
        }
    }
}
