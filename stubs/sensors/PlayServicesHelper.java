package sensors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Google Play services check (GooglePlayServicesUtil), which can't be had here.
 * What the app needs Play services for (push, analytics) is served by the stand-ins in stubs/,
 * which need nothing installed, so the check reports success (0). Codes are GooglePlayServicesUtil's.
 */
public final class PlayServicesHelper {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private PlayServicesHelper() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /**
     * True for the codes the user can fix by installing, updating or enabling Play services.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
    }

    /**
     * A dialog whose button opens the Play services store page for a result under requestCode.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (code " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")), requestCode);
                    }
                })
                .create();
    }
}
