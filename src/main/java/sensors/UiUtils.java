/*
 * Static UI helpers for link styling, Wi-Fi security checks, score-level colors and icons,
 * notifications, the app version name, percentage formatting, keyguard state and analytics events.
 * The score mappings compare case-insensitively with Level names and fall back to a neutral
 * resource for any other value, null included. formatPercent hands its clamped case to
 * formatPercentClamped.
 */
package sensors;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.android.agent.R;

import java.util.List;

public class UiUtils implements CommonValues {

    /**
     * Replaces the URL spans of the text view with spans that draw no underline.
     */
    public static void stripLinkUnderlines(TextView textView) {
        // The cast needs text stored as a Spannable, for example text set with the SPANNABLE
        // buffer type, and plain text throws ClassCastException.
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // Each span is removed and a replacement is set over the same start and end, so the
            // linked range and URL stay the same.
            s.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // Setting the text again makes the view draw with the new spans.
        textView.setText(s);
    }

    static class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass applies the link color first, and only the underline is turned off
            // afterwards.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public static boolean isCurrentWifiSecured(Context context) {
        boolean isSecured = false;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks may return null, and the check below treats that the same as an
        // empty list.
        List<WifiConfiguration> wifiConfigurations = wm.getConfiguredNetworks();

        //check the security of the currently connected configured network
        if (wifiConfigurations != null && !wifiConfigurations.isEmpty()) {

            for (WifiConfiguration wifiConfig : wifiConfigurations) {

                // Only the network marked CURRENT is judged, and if none is marked the result
                // stays false.
                if (wifiConfig.status == WifiConfiguration.Status.CURRENT){

                    //secured if it uses WPA/802.1X key management or has a WEP key
                    isSecured = !wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) &&
                            !wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) &&
                            !wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ?
                            wifiConfig.wepKeys[0] != null : true;
                    break;
                }
            }
        }

        return isSecured;

    }

    /**
     * True when the last Wi-Fi scan saw an open network, one whose capabilities name no WEP, WPA,
     * SAE or EAP security. No scan results means false.
     */
    public static boolean isNearOpenWifi(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wm.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // A result with null capabilities becomes an empty string, which matches no
                // security keyword and so counts as open.
                String caps = result.capabilities == null ? "" : result.capabilities;
                // PSK is also a keyword, so "[WPA2-PSK-CCMP][ESS]" is secured while "[ESS]" alone
                // is open, and the first open result returns true.
                if (!caps.matches(".*(WEP|WPA|SAE|EAP|PSK).*")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getFlagDrawableId(Context context, String countryCode) {
        // For example, "US" looks up the drawable "flag_us", and getIdentifier returns 0 when no
        // such drawable exists.
        return context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(), "drawable", context.getPackageName());
    }

    public static int getScoreColor(String score, Context context) {
        // The NA color is kept for null or any value that is not a Level name. Matching ignores
        // case, so "good" gets GOOD.
        int color = context.getResources().getColor(R.color.NA);
        if (Level.EXCELLENT.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.EXCELLENT);
        } else if (Level.GOOD.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.GOOD);
        } else if (Level.FAIR.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.FAIR);
        } else if (Level.WEAK.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.WEAK);
        } else if (Level.POOR.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.POOR);
        }
        return color;
    }


    public static int getScoreBackgroundColor(String score, Context context) {
        // Matches the same way as getScoreColor, with the gray progress color as fallback.
        int color = context.getResources().getColor(R.color.progress_gray);
        if (Level.EXCELLENT.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.EXCELLENT_BG);
        } else if (Level.GOOD.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.GOOD_BG);
        } else if (Level.FAIR.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.FAIR_BG);
        } else if (Level.WEAK.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.WEAK_BG);
        } else if (Level.POOR.toString().equalsIgnoreCase(score)) {
            color = context.getResources().getColor(R.color.POOR_BG);
        }
        return color;
    }

    public static Drawable getScoreIcon(String score, Context context) {
        // EXCELLENT, GOOD and any unmatched value keep the pass icon, and only FAIR, WEAK and POOR
        // get icons of their own.
        Drawable icon = context.getResources().getDrawable(R.drawable.icon_pass);
        if (Level.FAIR.toString().equalsIgnoreCase(score)) {
            icon = context.getResources().getDrawable(R.drawable.icn_scoredetail_low);
        } else if (Level.WEAK.toString().equalsIgnoreCase(score)) {
            icon = context.getResources().getDrawable(R.drawable.icon_risk_moderate);
        } else if (Level.POOR.toString().equalsIgnoreCase(score)) {
            icon = context.getResources().getDrawable(R.drawable.icn_scoredetail_high);
        }
        return icon;
    }

    public static void requestScoreRefresh(final Context context) {

        // Only posts ScoreRefreshed, and the refresh itself is left to subscribers on the event
        // bus.
        EventBus.getInstance().post(new AppEvents.ScoreRefreshed());
    }

    public static void showNotification(final Context context, int notificationMessageId, String notificationTitle, String notificationMessage, PendingIntent pendingIntent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Auto-cancel removes the notification when it is tapped, and the light blinks on for 100
        // ms and off for 500 ms.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(notificationTitle)
                .setSmallIcon(R.drawable.icon_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setLights(context.getResources().getColor(R.color.viaprotect_color), 100, 500);

        // When the pending intent is null, no content intent is set, as with the tone
        // notification.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // Posting with an ID that is already shown replaces that notification.
        notificationManager.notify(notificationMessageId, builder.build());
    }

    public static String getAppVersionName(Context context) {

        try {
            String appVersionName = "";
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                PackageInfo packageInfo = null;
                try {
                    //look up package info through reflection
                    packageInfo = (android.content.pm.PackageInfo) Class.forName("android.content.pm.PackageManager")
                            .getMethod("getPackageInfo", java.lang.String.class, int.class)
                            .invoke(packageManager, packageName, Integer.valueOf(0x0));
                } catch (Throwable tbl) {
                    // Unwraps the InvocationTargetException so that a NameNotFoundException
                    // reaches the catch below.
                    throw tbl.getCause();
                }
                appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                //fall back to an empty version name
            }

            // Empty when the package is not found, while any other throwable leaves through
            // rethrowUnchecked.
            return appVersionName;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }


    }

    public static String formatPercent(int precent, boolean clampToOne) {
        String perentageStr;
        // Clamping applies only to positive values. formatPercent(150, true) gives "100%" and
        // formatPercent(150, false) gives "150%", while zero and negatives print as given, for
        // example "-5%".
        if (clampToOne && precent > 0) {
            perentageStr = UiUtils.formatPercentClamped(precent);
        } else {
            perentageStr = String.valueOf(precent) + "%";
        }
        return perentageStr;
    }

    public static String formatPercentClamped(float percent) {

        //clamp input to valid ranges
        if (percent > 100) {
            // Values are clamped to 0..100 and then truncated toward zero, so 99.9 gives "99%".
            percent = 100;
        } else if (percent < 0) {
            percent = 0;
        }

        int outPercent = (int) percent;

        String str = String.valueOf(outPercent) + "%";

        // Any value that truncates below 1, including negatives clamped to 0, prints as "<1%", so
        // 0.4 gives "<1%". A positive int from formatPercent is always at least 1.
        if (outPercent < 1) {
            //if rounds to zero give min of 1
            str = "<1%";

        }

        return str;
    }

    /**
     * The annotation only silences lint for the API level and adds no runtime version check, so
     * callers must be on Jelly Bean or later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isKeyguardSecure(final Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isKeyguardLocked(final Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Submits an analytics event with the given category, action and label.
     */
    public static void submitEvent(String category, String action, String label) {

        // Builds the event from the three fields and sends it through the application's tracker.
        ViaProtectAgentApplication.getInstance().getTracker()
                .send(new AnalyticsEvent.AnalyticsEventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label).build());
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The same unchecked rethrow helper as in GcmRegisterService.
        throw (T) thrown;
    }


}
