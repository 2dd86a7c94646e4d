/*
 * After boot, queues the deviceStarted sensor, sets the config download alarm again and rebuilds
 * the sensor alarms from the stored config without going online.
 */
package com.belnovia.viaprotect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.listener.SensorDownloadServiceAlarmListener;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import sensors.PrefsManager;

/**
 * Boot completed: reports the start through the deviceStarted sensor and sets the alarms again
 * (a reboot clears them): the config download alarm, and the sensor alarms from the stored config.
 * DeviceStartedSensor's "listener-enable" parameter turns this receiver on or off.
 */
public class OnDeviceStartedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Other actions are ignored, and so is any boot before an apk key id is stored;
		// SensorDownloadService needs that id for its config request.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !PrefsManager.getInstance().hasApkKeyId())
			return;

		// Null params; this action string is not the force-send one, so the resulting upload is a
		// normal one.
		WakefulIntentService.sendWakefulWork(context,
				SensorDataCollectionService.getStartingIntent(context, "deviceStarted", null, "ACTION_SEND_DATA_TO_SERVER"));
		// Sets the config download alarm again.
		SensorDownloadService.scheduleAlarms(new SensorDownloadServiceAlarmListener(false), context, true);
		// runNow is false and storedConfig is true: the stored config rebuilds the sensor alarms
		// even when the device is offline, and sensors marked "now" are not run again.
		WakefulIntentService.sendWakefulWork(context, SensorDownloadService.getStartingIntent(context, false, true));
	}
}
