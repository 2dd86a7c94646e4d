/*
 * Turns one intent into at most one queued, encrypted artifact. doWakefulWork builds the collector
 * named by the sensor id, hands it to the shared executor and blocks on a latch until a callback
 * fires or five minutes pass. A returned Artifact is serialized, encrypted into a temp file under
 * files/queue and recorded in the artifact provider with its ephemeral key. Only after that is a
 * QueueChangedEvent posted and UploadService started. Unknown ids, failed or late sensors and
 * queueing errors all end with nothing queued and no upload started.
 */
package com.belnovia.viaprotect.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnovia.viaprotect.model.Artifact;
import com.belnovia.viaprotect.model.EncryptedArtifactWrapper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sensors.AppEnvironment;
import sensors.AppEvents;
import sensors.AppsInstalledSensor;
import sensors.ArtifactContract;
import sensors.ArtifactValuesBuilder;
import sensors.Collector;
import sensors.DeviceInfoSensor;
import sensors.DeviceStartedSensor;
import sensors.EventBus;
import sensors.InsecureWifiSensor;
import sensors.LocalEventSensor;
import sensors.Logger;
import sensors.NetstatSensor;

/**
 * Runs one sensor per intent through SensorTaskExecutor, stores its Artifact encrypted in the upload
 * queue (a file plus a provider row holding the ephemeral key) and starts the upload.
 */
public class SensorDataCollectionService extends BaseService
{
	public static final String EXTRA_SENSOR_ID = "EXTRA_SENSOR_ID";
	public static final String EXTRA_PARAMS = "EXTRA_PARAMS";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	/**
	 * Only this action forces the upload; any other action, including ACTION_SEND_DATA_TO_SERVER
	 * or null, gives a normal one.
	 */
	private static final String ACTION_FORCE_SEND = "ACTION_FORCE_SEND_DATA_TO_SERVER";
	/**
	 * Longest wait for one sensor; netstat alone samples for 20 s, up to three times on errors.
	 */
	private static final long TASK_TIMEOUT_MINUTES = 5;

	/**
	 * Static, so every intent and every service instance share one executor.
	 */
	private static final SensorTaskExecutor sExecutor = new SensorTaskExecutor();

	public static Intent getStartingIntent(Context context, String sensorId, Bundle params, String action)
	{
		Intent intent = new Intent(context, SensorDataCollectionService.class);
		intent.putExtra(EXTRA_SENSOR_ID, sensorId);
		// params may be null; getBundleExtra then returns null and the sensor is built with null
		// params.
		intent.putExtra(EXTRA_PARAMS, params);
		intent.putExtra(EXTRA_ACTION, action);
		return intent;
	}

	public SensorDataCollectionService()
	{
		super("SensorDataCollectionService");
	}

	/**
	 * Waits for the sensor's task: its result comes back on the main thread after this would
	 * otherwise have returned and let the wake lock go.
	 */
	@Override
	protected void doWakefulWork(Intent intent)
	{
		final String sensorId = intent.getStringExtra(EXTRA_SENSOR_ID);
		Collector sensor = createSensor(sensorId, intent.getBundleExtra(EXTRA_PARAMS));
		if (sensor == null)
		{
			Logger.warn("no sensor for id " + sensorId);
			return;
		}

		// A one-element array, because the anonymous callback can only capture effectively final
		// locals; countDown and await make its write visible to the read after the wait.
		final Artifact[] result = new Artifact[1];
		final CountDownLatch finished = new CountDownLatch(1);
		sExecutor.addTask(new SensorTaskExecutor.SensorAsyncTask(sensor, new SensorTaskExecutor.TaskCallback()
		{
			@Override
			public void onSuccess(Artifact artifact)
			{
				result[0] = artifact;
				finished.countDown();
			}

			@Override
			public void onFailure(int errorCode, String reason)
			{
				Logger.warn("sensor " + sensorId + " failed: " + errorCode + " " + reason);
				// A failure still counts down, so the wait ends at once with no result.
				finished.countDown();
			}
		}));

		try
		{
			// After a timeout, a result that arrives before the check below is still used; one
			// that arrives later is written into the array but never read.
			if (!finished.await(TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES))
				Logger.warn("sensor " + sensorId + " did not finish in time");
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and goes on with whatever result has arrived.
			Thread.currentThread().interrupt();
		}

		if (result[0] != null && enqueue(result[0]))
		{
			// Posted only after the provider row exists, so listeners see a queue that already
			// contains the artifact.
			EventBus.getInstance().post(new AppEvents.QueueChangedEvent(System.currentTimeMillis(), sensorId));
			sendWakefulWork(this, UploadService.getStartingIntent(this, ACTION_FORCE_SEND.equals(intent.getStringExtra(EXTRA_ACTION))));
		}
	}

	private Collector createSensor(String sensorId, Bundle params)
	{
		Context context = getApplicationContext();
		// Must stay before the switch: switching on a null String throws NullPointerException.
		if (sensorId == null)
			return null;

		switch (sensorId)
		{
		case "appsInstalled":
			return new AppsInstalledSensor(context, params, sensorId);
		case "deviceInfo":
			return new DeviceInfoSensor(context, sensorId);
		case "deviceStarted":
			return new DeviceStartedSensor(context, params, sensorId);
		case "netstat":
			return new NetstatSensor(context, sensorId);
		case "insecureWifi":
			return new InsecureWifiSensor(context, params, sensorId);
		case "passcode":
			return new LocalEventSensor(context, sensorId, params, sensorId);
		// Unknown ids return null, which doWakefulWork logs before returning.
		default:
			return null;
		}
	}

	/**
	 * Encrypts the Artifact JSON into a file of the queue directory and adds its row.
	 */
	private boolean enqueue(Artifact artifact)
	{
		File file = null;
		try
		{
			// In app-private storage; the mkdirs result is ignored because createTempFile fails
			// anyway if the directory is missing.
			File dir = new File(getFilesDir(), "queue");
			dir.mkdirs();
			// createTempFile gives every artifact a distinct name such as artifact<digits>.bin, so
			// files never overwrite one another.
			file = File.createTempFile("artifact", ".bin", dir);
			String json = AppEnvironment.getInstance().getSerializer().serialize(artifact);
			// Throws KeyException when the device has no server key; the catch below then deletes
			// the still-empty file.
			String ephemeralKey = EncryptedArtifactWrapper.encryptToFile(json, file);

			// A null URI means no row was added, so control falls through to delete the file and
			// no file is left without a queue row.
			if (getContentResolver().insert(ArtifactContract.CONTENT_URI, new ArtifactValuesBuilder()
					.setTimestamp(System.currentTimeMillis())
					.setEncryptedData(file.getAbsolutePath())
					.setEphemeralKey(ephemeralKey)
					.getValues()) != null)
				return true;
		}
		catch (Exception e)
		{
			Logger.error("cannot queue the artifact", e);
		}
		// file is non-null only once createTempFile has succeeded, so nothing is deleted when the
		// failure came earlier.
		if (file != null)
			file.delete();
		return false;
	}
}
