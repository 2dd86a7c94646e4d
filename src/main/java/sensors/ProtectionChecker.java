/*
 * Holds the calling Activity and a check type set before run; run performs its checks in a fixed
 * order and, at the first failure, throws ProtectException with a message, the check type and the
 * offending value.
 */
package sensors;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belnovia.viaprotect.android.agent.R;

/**
 * Integrity check of the running app, run by NavDrawerActivity for plain version codes.
 * Check type 1: the app runs under the package its code and resources were built for (the
 * package of R), is not a debuggable build, and the checking screen is a component declared by
 * that package's manifest. A renamed or repackaged copy or a debuggable rebuild fails.
 * There is no switch that skips it; an unknown check type fails too.
 */
public class ProtectionChecker {
    private final Activity activity;
    /**
     * Starts at 0, so run throws unless setCheckType(1) was called first.
     */
    private int checkType;

    public ProtectionChecker(Activity activity) {
        this.activity = activity;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    /**
     * @throws ProtectException when the check fails
     */
    public void run() throws ProtectException {
        if (checkType != 1) {
            throw new ProtectException("Unknown protection check", checkType, String.valueOf(checkType));
        }
        // The Java package of the generated R class, compared with the package the system reports
        // for this app. Example: R in com.example.app while running as com.example.app.copy fails
        // here and reports the running name.
        String builtFor = R.class.getPackage().getName();
        String running = activity.getPackageName();
        if (!builtFor.equals(running)) {
            throw new ProtectException("App runs under another package", checkType, running);
        }
        // FLAG_DEBUGGABLE is set in the installed app's info when its manifest marks it
        // debuggable.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw new ProtectException("App is a debuggable build", checkType, running);
        }
        try {
            // Only whether the lookup throws is checked: NameNotFoundException means this screen's
            // component is not declared by the package.
            activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ProtectException("Screen is not declared by the app", checkType,
                    activity.getComponentName().flattenToShortString());
        }
    }
}
