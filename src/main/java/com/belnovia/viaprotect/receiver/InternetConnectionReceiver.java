/*
 * Waits for connectivity after UploadService has enabled it, then clears the retry wait, restarts
 * the upload and disables itself.
 */
package com.belnovia.viaprotect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovia.viaprotect.service.UploadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import sensors.ComponentToggle;
import sensors.ConnectivityChecker;
import sensors.PrefsManager;

/**
 * Enabled by UploadService; once the device is online again it ends the wait for the retry alarm,
 * restarts the upload and turns itself off until the next upload run.
 */
public class InternetConnectionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts that leave the device offline are ignored, so the receiver stays enabled and
		// waits for the next one.
		if (!ConnectivityChecker.isOnline(context))
			return;

		// Disabled first, so later connectivity broadcasts do not start further uploads until
		// UploadService enables it again.
		ComponentToggle.disable(context, InternetConnectionReceiver.class);
		PrefsManager.getInstance().setWaitingForRetry(false);
		// false asks for a normal upload, not the forced one SensorDataCollectionService requests
		// for its force-send action.
		WakefulIntentService.sendWakefulWork(context, UploadService.getStartingIntent(context, false));
	}
}
