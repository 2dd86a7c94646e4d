/*
 * Base64 text helpers and device checks, each a single stateless lookup against Build, Settings,
 * the file system or a system service. The risk report and the observers call them directly;
 * nothing is cached, so every call re-reads the current device state.
 */
package sensors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;

/**
 * Base64 text, and the device facts the risk report and the observers read.
 */
public final class ByteCodec {
    /**
     * Any one of these paths existing counts as rooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    private ByteCodec() {
    }

    public static byte[] decode(String base64) {
        // NO_WRAP means no line breaks; malformed input throws IllegalArgumentException.
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String asString(CharSequence text) {
        // Null stays null rather than becoming the text "null".
        return text == null ? null : text.toString();
    }

    public static String getDeviceModel() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isRooted(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // Reached only when no su binary was found; a build signed with test keys also counts as
        // rooted.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static boolean isPasscodeSet(Context context) {
        return UiUtils.isKeyguardSecure(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isUnknownSourcesEnabled(Context context) {
        // An absent setting reads as 0, which counts as disabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    public static boolean isUnknownSourcesAllowed(Context context) {
        return isUnknownSourcesEnabled(context);
    }

    public static boolean isAdbDebuggable(Context context) {
        // Read from Settings.Global; an absent value counts as disabled.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public static boolean isAdbDebugEnabled(Context context) {
        return isAdbDebuggable(context);
    }

    /**
     * True when the package has an activity for the intent; the intent is then aimed at it.
     */
    public static boolean canResolve(Activity activity, String packageName, Intent intent) {
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, 0)) {
            if (packageName.equals(info.activityInfo.packageName)) {
                // Changes the caller's intent, so a later start goes only to that package.
                intent.setPackage(packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Hashing every installed APK is skipped while the device saves power.
     */
    public static boolean shouldSkipApkHashing(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power manager counts as not saving power, so hashing still runs.
        return power != null && power.isPowerSaveMode();
    }
}
