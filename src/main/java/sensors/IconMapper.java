/*
 * Picks the feed icon for a notification from its vulnerability type, and any type without its own
 * case falls back to the general icon.
 */
package sensors;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.NotificationItem;

public class IconMapper {

    public static int getVulnerabilityIcon(NotificationItem item) {
        int ret = R.drawable.icon_feed_general;
        // For example, a WIFI item gets icon_feed_wifi, while INTERNET maps to the info icon.
        switch (item.getVuneralbilityType()) {
            case OS:
                ret = R.drawable.icon_feed_os;
                break;
            case APP:
                ret = R.drawable.icon_feed_app;
                break;
            case INTERNET:
                ret = R.drawable.icon_feed_info;
                break;
            case WIFI:
                ret = R.drawable.icon_feed_wifi;
                break;
            case SETTINGS:
                ret = R.drawable.icon_feed_settings;
                break;
            default:
                break;
        }
        return ret;
    }

}
