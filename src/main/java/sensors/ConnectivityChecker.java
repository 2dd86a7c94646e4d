/*
 * Asks ConnectivityManager about the current default network on every call.
 */
package sensors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network: whether there is one and whether it is mobile data.
 */
public final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service gives null, so both checks below return false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isMobileConnection(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Checks only the network type, not whether the network is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
