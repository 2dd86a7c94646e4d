/*
 * Turns one of this app's manifest components, named by its class, on or off through the
 * PackageManager. The change is made without killing the running app process.
 */
package sensors;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ComponentToggle {
    public static void enable(final Context context, Class<?> clazz) {
        ComponentName receiver = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();

        // The enabled state set here stays in place until it is set again. DONT_KILL_APP lets the
        // process keep running after the change.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disable(final Context context, Class<?> clazz) {
        ComponentName receiver = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
