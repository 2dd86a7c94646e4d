/*
 * Keeps the CPU awake from the moment work is queued until an IntentService worker has finished
 * it. One process-wide, reference-counted partial wake lock is acquired once per sendWakefulWork
 * call and released once in onHandleIntent; the EXTRA_WAKEFUL marker pairs the two. Alarm fires
 * are stamped in a private preferences file so that a non-forced scheduleAlarms can skip re-arming
 * while alarms still look alive.
 */
package com.belnovia.viaprotect.service.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import sensors.Logger;

/**
 * An IntentService whose work runs under a partial wake lock: sendWakefulWork takes the lock and
 * starts the service, and the lock is let go when doWakefulWork returns. Repeating alarms are set
 * through an AlarmListener; they fire AlarmReceiver, which hands the work to the listener.
 */
public abstract class WakefulIntentService extends IntentService
{
	private static final String NAME = "com.belnovia.viaprotect.service.wakeful.WakefulIntentService";
	private static final String EXTRA_WAKEFUL = NAME + ".WAKEFUL";
	private static final String EXTRA_LISTENER = NAME + ".LISTENER";
	private static final String LAST_ALARM = "lastAlarm";
	/**
	 * Static, so every subclass shares it; created lazily in getLock under the class lock.
	 */
	private static PowerManager.WakeLock lockStatic;

	public WakefulIntentService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	/**
	 * One reference-counted lock for the process: each intent sent here holds one count.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
			// Each acquire needs its own release. For example, two queued intents hold a count of
			// 2, and the lock drops only after both have been handled.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Intent intent)
	{
		// Acquired before startService, so the device cannot sleep between this call and
		// onHandleIntent. The acquire has no timeout, so the release in onHandleIntent is what
		// ends it.
		getLock(context).acquire();
		context.startService(intent.putExtra(EXTRA_WAKEFUL, true));
	}

	public static void scheduleAlarms(AlarmListener listener, Context context)
	{
		scheduleAlarms(listener, context, true);
	}

	/**
	 * Unless forced, the alarms are set only when none has fired yet or the last one is older than
	 * the listener's maximum age (alarms are lost on reboot and force-stop).
	 */
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force)
	{
		SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		long lastAlarm = prefs.getLong(LAST_ALARM, 0);

		// A lastAlarm of 0 means no alarm has fired yet. Example: with a max age of two days, a
		// last fire three days ago re-arms, and one a day ago does not.
		if (force || lastAlarm == 0 || System.currentTimeMillis() - lastAlarm > listener.getMaxAge())
		{
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Only the class name travels in the intent, so each listener needs a public
			// no-argument constructor for AlarmReceiver to rebuild it.
			Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_LISTENER, listener.getClass().getName());
			// Same receiver and request code 0 give one PendingIntent for every listener.
			// FLAG_UPDATE_CURRENT replaces its listener extra on each call.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			listener.scheduleAlarms(mgr, pending, context);
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			// Intents started without sendWakefulWork (e.g. by a PendingIntent.getService alarm)
			// hold no count of the lock.
			PowerManager.WakeLock lock = getLock(this);
			// isHeld keeps release from running on a lock with no count; a reference-counted lock
			// throws when released more often than acquired.
			if (intent != null && intent.getBooleanExtra(EXTRA_WAKEFUL, false) && lock.isHeld())
				lock.release();
		}
	}

	/**
	 * Implemented by each periodic job. scheduleAlarms arms the alarm with the given
	 * PendingIntent, and sendWakefulWork queues the job when it fires. getMaxAge gives the
	 * milliseconds since the last fire beyond which non-forced scheduling re-arms.
	 */
	public interface AlarmListener
	{
		void scheduleAlarms(AlarmManager mgr, PendingIntent pendingIntent, Context context);

		void sendWakefulWork(Context context);

		long getMaxAge();
	}

	/**
	 * Receives the listener's alarm; the listener is built again with its no-argument constructor.
	 */
	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Stamped before the listener runs, so even a listener that fails counts as a live
			// alarm; apply writes asynchronously.
			context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(LAST_ALARM, System.currentTimeMillis()).apply();
			try
			{
				AlarmListener listener = (AlarmListener) Class.forName(intent.getStringExtra(EXTRA_LISTENER)).getConstructor().newInstance();
				listener.sendWakefulWork(context);
			}
			catch (Exception e)
			{
				// Logged and swallowed, so a bad class name or constructor does not crash the
				// receiver.
				Logger.error("Cannot run the alarm listener", e);
			}
		}
	}
}
