/*
 * Schedules the daily sensor-config download for WakefulIntentService. scheduleAlarms arms an
 * inexact repeating alarm on the elapsed-realtime clock. When the alarm fires, AlarmReceiver
 * rebuilds this class through the no-argument constructor and calls sendWakefulWork, which queues
 * SensorDownloadService under the wake lock.
 */
package com.belnovia.viaprotect.service.listener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.belnovia.viaprotect.service.SensorDownloadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

/**
 * Downloads the sensor config once a day; with downloadNow the first download is due at once.
 */
public class SensorDownloadServiceAlarmListener implements WakefulIntentService.AlarmListener
{
	private static final long INTERVAL = AlarmManager.INTERVAL_DAY;
	private final boolean downloadNow;

	/**
	 * Used when the alarm fires, to send the work.
	 */
	public SensorDownloadServiceAlarmListener()
	{
		this(false);
	}

	public SensorDownloadServiceAlarmListener(boolean downloadNow)
	{
		this.downloadNow = downloadNow;
	}

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pendingIntent, Context context)
	{
		// Elapsed realtime keeps the schedule independent of wall-clock changes. With downloadNow
		// false the first alarm is one day from now; with true it is due at once.
		long first = SystemClock.elapsedRealtime() + (downloadNow ? 0 : INTERVAL);
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, INTERVAL, pendingIntent);
	}

	@Override
	public void sendWakefulWork(Context context)
	{
		WakefulIntentService.sendWakefulWork(context, SensorDownloadService.getStartingIntent(context, true, false));
	}

	@Override
	public long getMaxAge()
	{
		// Two days: a non-forced WakefulIntentService.scheduleAlarms re-arms only when the last
		// recorded fire is older than this, which leaves room for one late daily run.
		return INTERVAL * 2;
	}
}
