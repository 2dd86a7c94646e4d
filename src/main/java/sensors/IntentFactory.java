/*
 * Static builders for intents that leave the app: view and URL intents wrap the link in
 * ACTION_VIEW, the mail intent uses a mailto URI with subject and body extras, and the share
 * intent may render a view to a PNG in the cache directory and attach it through a FileProvider
 * content URI before wrapping everything in a chooser.
 */
package sensors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Intents the screens hand to other apps: browser, viewer, mail and share.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /** Opens a web page, e.g. help or "learn more". */
    public static Intent createUrlIntent(String url) {
        return createViewIntent(url);
    }

    /** Views a link in whatever app handles it (a store link opens the store). */
    public static Intent createViewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    public static Intent createEmailIntent(Activity activity, String to, String subject, String body) {
        // A null recipient becomes an empty address, giving a bare mailto: URI; Uri.encode
        // percent-encodes the address so characters such as spaces or ? cannot break the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Shares msg through an app the user picks; with withScreenshot the picture of root goes
     * along as a PNG (served by the app's FileProvider). If the picture can't be made, the text
     * goes alone.
     */
    public static Intent createShareIntent(Activity activity, View root, String msg, String chooserTitle,
                                           boolean withScreenshot) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        // The type switches to image/png only when a file was actually written; the message stays
        // in EXTRA_TEXT either way, and the read grant lets the chosen app open the content URI.
        Uri screenshot = withScreenshot ? saveScreenshot(activity, root) : null;
        if (screenshot != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, screenshot);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return Intent.createChooser(intent, chooserTitle);
    }

    private static Uri saveScreenshot(Activity activity, View root) {
        // A missing or unmeasured view has no size, and Bitmap.createBitmap rejects zero
        // dimensions, so no screenshot is made.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        // ARGB_8888 takes four bytes per pixel, e.g. a 1080 by 1920 view needs about 8.3 MB while
        // it is drawn and compressed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(activity.getCacheDir(), "shared");
        // The fixed name means each share overwrites the previous screenshot. If mkdirs fails,
        // opening the stream throws an IOException, which is handled below.
        File file = new File(dir, "screenshot.png");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error("Could not save the screenshot to share", e);
            return null;
        } finally {
            // Recycled on every path, once compress has written the file or failed.
            bitmap.recycle();
        }
        // The authority is the package name plus .files; getUriForFile throws
        // IllegalArgumentException when no provider with that authority covers the file.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
    }
}
