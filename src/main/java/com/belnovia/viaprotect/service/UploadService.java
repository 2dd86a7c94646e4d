package com.belnovia.viaprotect.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;

import com.belnovia.viaprotect.receiver.InternetConnectionReceiver;
import com.belnovia.viaprotect.service.queue.SensorDataUploadAction;

import java.util.Random;

import sensors.AppEnvironment;
import sensors.ArtifactContract;
import sensors.ArtifactCursor;
import sensors.BatteryState;
import sensors.ComponentToggle;
import sensors.ConnectivityChecker;
import sensors.DurationFormatter;
import sensors.Logger;
import sensors.PrefsManager;

/**
 * Background service that uploads queued sensor artifacts.
 */
public class UploadService extends BaseService
{
	public static final String EXTRA_FORCE = "EXTRA_FORCE";
	public static final String EXTRA_ID = "EXTRA_ID";
	private static final String EXTRA_TOKEN = "token";
	private static final String ACTION_FROM_RETRY = "com.belnovia.viaprotect.ACTION_UPLOAD_DATA_RETRY";
	private boolean forceQueueUpload = false;
	private boolean running;

	private static final Random sRandom = new Random();

	private static final String TOKEN = Long.toBinaryString(sRandom.nextLong());

	public static Intent getStartingIntent(Context context, boolean forcedUpload) {
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(EXTRA_FORCE, forcedUpload);
		return intent;
	}

	public static Intent getStartingIntent(Context context, long id) {
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(EXTRA_FORCE, false);
		intent.putExtra(EXTRA_ID, id);
		return intent;
	}

	public UploadService() {
		super("UploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		try
		{
			if (AppEnvironment.getInstance().isUploading())
			{
				Logger.warn("uploading going on, skip");
				return;
			}

			String action = intent.getAction();
			// While a pass is marked running, only intents carrying EXTRA_ID continue; others, or
			// an id of -1, return here.
			if (running) {
				long id = intent.getLongExtra(EXTRA_ID, -1);
				Logger.warn("id=" + id);
				if (id == -1) {
					return;
				}
			}
			running = true;
			if (ACTION_FROM_RETRY.equals(action)) {
				intent.getStringExtra(EXTRA_TOKEN);
				Logger.debug("cancel retry flag and retry upload,");
				doneWaitingForRetry();
				uploadArtifiacts(true);
			}
			else {
				forceQueueUpload = intent.getBooleanExtra(EXTRA_FORCE, false);
				uploadArtifiacts(forceQueueUpload);
			}
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		finally
		{
			// running is cleared only when the query finds no artifact, so the service stops
			// itself only once the table is empty.
			if (!running)
			{
				//done processing upload the queue.
				Logger.warn("upload stopped, not running");

				stopSelf();
			}
		}
	}

	/**
	 * Uploads the oldest queued artifact, if any.
	 */
	private synchronized void uploadArtifiacts(boolean manualUpload) {

		// check if we should process further.
		if (!manualUpload && !shouldProcessQueue())
			return;

		// Checked on manual uploads too, which skip shouldProcessQueue.
		if (isOffline() || AppEnvironment.getInstance().isBusy())
		{
			Logger.debug("queue is already running or offline , we only process one task at a time.");
			return;
		}

		// The LIMIT rides in the sort order string, so at most the oldest row is returned; each
		// call uploads one artifact.
		Cursor c = getContentResolver().query(ArtifactContract.CONTENT_URI, null, null, null, "timestamp ASC LIMIT 1");

		if (null != c && c.getCount() > 0)
		{
			Logger.debug("number of item + " + c.getCount());
			try
			{
				if (c != null && c.moveToFirst())
				{
					ArtifactCursor artifactCursor = new ArtifactCursor(c);
					String encryptedBinFilePath = artifactCursor.getEncryptedData();
					String ephemeralKey = artifactCursor.getEphemeralKey();
					long id = artifactCursor.getId();

					new SensorDataUploadAction(id, ephemeralKey, encryptedBinFilePath).execute(manualUpload);
				}
			}
			catch (Exception e)
			{
				Logger.error("DB error", e);
			}
			finally
			{
				c.close();
			}
		}
		else
		{
			if (c != null)
				c.close();
			running = false;
		}
	}

	/**
	 * Determine whether we should process upload queue now.
	 *
	 * @return true if we should continue to process, else return false
	 */
	private boolean shouldProcessQueue()
	{
		boolean allowedToProcess = true;


		//check if we are offline
		if (isOffline())
		{
			if (!isWaitingForRetry()) {
				Logger.debug("Device has no internet connection, so scheduling retry and stopping upload service");
				scheduleRetry();
			} else {
				Logger.debug("Device has no internet connection, retry is already scheduled so stopping upload service");
			}

			return false;
		}

		//check if there is power available.
		if (BatteryState.isPluggedIn(this) && !BatteryState.isCharging(this))
		{
			return false;
		}

		//check if upload over a mobile data connection is allowed

		boolean isCellular = ConnectivityChecker.isMobileConnection(getApplicationContext());

		if (!PrefsManager.getInstance().isCellularDataAllowed() && isCellular)
		{
			Logger.debug("Not processing queue as sensor config prevents upload on cellular/mobile data connection");
			return false;
		}


		if (isWaitingForRetry())
		{
			Logger.debug("Already waiting for retry due to error/failure, this newly added item wui Uploading queue will now be stopped");
			return false;
		}

		return allowedToProcess;
	}


	/**
	 * Check if we are waiting for retry.
	 *
	 * @return true if we are waiting else false
   */
	private boolean isWaitingForRetry() {
		boolean waitingForRetry =
				PrefsManager.getInstance().getBoolean("PREF_UPLOAD_WAITING_FOR_RETRY", false);

		long nextRetryTime = PrefsManager.getInstance().getLong("PREF_UPLOAD_NEXT_RETRY_TIME", -1);

		if (nextRetryTime > 0) {
			Logger.debug("Next retry at " +
					DurationFormatter.formatTimestamp(nextRetryTime) );
		}

		// A stored time of 0 or less counts as passed, so the flag alone then does not keep the
		// service waiting.
		boolean retryTimePassed = nextRetryTime < System.currentTimeMillis();

		return waitingForRetry && !retryTimePassed;
	}


	/**
	 * Store the time of the next scheduled retry.
	 *
	 * @param nextRetryTime time in milliseconds at which upload is retried
	 */
	private void setWaitingForRetry(long nextRetryTime) {
		PrefsManager.getInstance().setWaitingForRetry(true);

		//upload service has been scheduled for retry at given time, checkpoint it
		PrefsManager.getInstance().setNextRetryTime(nextRetryTime);
	}

	private void doneWaitingForRetry() {
		PrefsManager.getInstance().setWaitingForRetry(false);


		PrefsManager.getInstance().setNextRetryTime(-1);

		// Backoff restarts at 20000 ms after a retry fires.
		PrefsManager.getInstance().putInt("PREF_UPLOAD_DATA_BACKOFF_MS", 20000);

	}

	/**
	 * Set an alarm to retry the service after a period of time.
	 */
	private void scheduleRetry() {
		int backoffMillis = mPrefs.getInt("PREF_UPLOAD_DATA_BACKOFF_MS", 20000);
		// nextInt(n) gives 0..n-1, so delay runs from backoff/2 to 3*backoff/2 - 1; for 20000 that
		// is 10000..29999 ms.
		int delayMillis = backoffMillis/2 + sRandom.nextInt(backoffMillis);
		// The alarm uses elapsed time, which wall-clock changes do not move; the wall-clock time
		// is what gets stored and logged.
		long triggerTime = SystemClock.elapsedRealtime() + delayMillis;
		long nextRetryTimeInMillis = System.currentTimeMillis() + delayMillis;
		Logger.debug("Schedule upload retry "+
				DurationFormatter.formatDuration(delayMillis)+" from now  "+
				DurationFormatter.formatTimestamp(nextRetryTimeInMillis)+" - unless device is asleep, where it'll wait until awake");

		setWaitingForRetry(nextRetryTimeInMillis);


		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		intent.setAction(ACTION_FROM_RETRY);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm
		// replaces a pending one.
		PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmer = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmer.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pending);
		// Checked before doubling: 20000 doubles up to 10240000, which is still below 14400000, so
		// the stored value can reach 20480000 ms and then stays there.
		if (backoffMillis < 14400000) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("PREF_UPLOAD_DATA_BACKOFF_MS", backoffMillis * 2);
			editor.commit();
		}
		else {
			Logger.debug("Maxmium backup of "+ DurationFormatter.formatDuration(
					14400000L)+" reached");
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		//enable the InternetConnectionReceiver while the service runs
		ComponentToggle.enable(getApplicationContext(), InternetConnectionReceiver.class);
	}

	/**
	 * The InternetConnectionReceiver stays enabled after the service ends, so a device that went
	 * offline resumes the upload when it is back online; the receiver turns itself off then.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
