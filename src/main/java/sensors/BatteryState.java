/*
 * Reads the battery broadcast on demand instead of keeping a receiver registered.
 */
package sensors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Power source and charging state from the sticky battery broadcast; false when there is none.
 */
public final class BatteryState {
	private BatteryState() {
	}

	private static Intent batteryStatus(Context context) {
		// With a null receiver, registerReceiver registers nothing and returns the last sticky
		// battery intent, or null.
		return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public static boolean isPluggedIn(Context context) {
		Intent status = batteryStatus(context);
		// An EXTRA_PLUGGED value of 0 means running on battery; any other value is some charger
		// type.
		return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/**
	 * A full battery on the charger counts as charging.
	 */
	public static boolean isCharging(Context context) {
		Intent status = batteryStatus(context);
		// -1 stands in for a missing broadcast, so neither status check below can match.
		int state = status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
	}
}
