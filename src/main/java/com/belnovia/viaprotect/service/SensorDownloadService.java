/*
 * Takes a sensor config either from preferences or from config/fetch, rebuilds the sensor alarms
 * from it and, when asked, starts SensorDataCollectionService for each sensor whose schedule says
 * "now". A download stores the config, its download time and the upload rules in PrefsManager, and
 * posts ConfigUpdated before the alarms are set. The ids of the alarms that are set are stored
 * too, so the next run can cancel them: sensorAlarm rebuilds an equal PendingIntent from the id
 * alone.
 */
package com.belnovia.viaprotect.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.belnovia.viaprotect.model.SensorConfig;
import com.belnovia.viaprotect.model.UploadConfig;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;
import com.belnovia.viaprotect.model.request.SensorConfigRequest;

import java.util.ArrayList;
import java.util.List;

import sensors.ApiClient;
import sensors.AppEvents;
import sensors.EventBus;
import sensors.Logger;
import sensors.PrefsManager;

/**
 * Downloads the sensor config (config/fetch) and applies it: stores it with its upload rules, sets
 * one repeating alarm per scheduled sensor and runs the sensors marked "now".
 */
public class SensorDownloadService extends BaseService
{
	private static final String EXTRA_RUN_NOW = "EXTRA_RUN_NOW";
	private static final String EXTRA_STORED_CONFIG = "EXTRA_STORED_CONFIG";

	/**
	 * @param runNow run the sensors whose schedule says "now"
	 * @param storedConfig set the sensor alarms again from the stored config, without a download
	 */
	public static Intent getStartingIntent(Context context, boolean runNow, boolean storedConfig)
	{
		Intent intent = new Intent(context, SensorDownloadService.class);
		intent.putExtra(EXTRA_RUN_NOW, runNow);
		intent.putExtra(EXTRA_STORED_CONFIG, storedConfig);
		return intent;
	}

	public SensorDownloadService()
	{
		super("SensorDownloadService");
	}

	@Override
	protected void doWakefulWork(Intent intent)
	{
		// The stored-config path makes no network call, so it works offline, for example right
		// after boot.
		SensorConfigResponse config = intent.getBooleanExtra(EXTRA_STORED_CONFIG, false)
				? PrefsManager.getInstance().getSensorConfig() : download();
		// A missing config or sensor list returns before the alarms, so the existing ones stay as
		// they are.
		if (config == null || config.getSensors() == null)
			return;

		scheduleSensorAlarms(config.getSensors());

		if (intent.getBooleanExtra(EXTRA_RUN_NOW, false))
		{
			for (SensorConfig sensor : config.getSensors())
			{
				// Sensors without a schedule are skipped, and each "now" sensor gets its own
				// intent, handled after this one.
				if (sensor.getSchedule() != null && sensor.getSchedule().isNow())
					sendWakefulWork(this, SensorDataCollectionService.getStartingIntent(this, sensor.getSensorId(),
							sensor.getSensorParamsAsBundle(), sensor.getActionId()));
			}
		}
	}

	/**
	 * Fetches and stores the config; null when offline or on failure.
	 */
	private SensorConfigResponse download()
	{
		// Returns without attempting a request when offline, leaving the stored config untouched.
		if (isOffline())
		{
			Logger.debug("offline, sensor config not downloaded");
			return null;
		}

		final SensorConfigResponse config;
		try
		{
			SensorConfigRequest request = new SensorConfigRequest(PrefsManager.getInstance().getApkKeyId());
			config = ApiClient.getInstance().execute(request.getTargetUrl(), SensorConfigResponse.class);
		}
		catch (Exception e)
		{
			Logger.error("sensor config download failed", e);
			return null;
		}
		// A non-2xx reply keeps the previously stored config and upload rules.
		if (!config.isSuccessful())
		{
			Logger.warn("sensor config download failed: " + config.getCode() + " " + config.getMessage());
			return null;
		}

		// One timestamp serves both the last-download time and the event.
		final long now = System.currentTimeMillis();
		PrefsManager prefs = PrefsManager.getInstance();
		prefs.setSensorConfig(config);
		prefs.setSensorConfigLastDownloaded(now);
		// Cellular and batching settings change only when the reply carries upload rules;
		// otherwise the earlier values stay.
		UploadConfig upload = config.getConfig() == null ? null : config.getConfig().getUploadConfig();
		if (upload != null)
		{
			prefs.setCellularConfig(upload.isAllowCellularData());
			prefs.setBatching(upload.getBatching());
		}

		// Posted after storing, so a listener that reads PrefsManager sees the new config.
		EventBus.getInstance().post(new AppEvents.ConfigUpdated(now, config));
		return config;
	}

	/**
	 * Replaces the alarms of the previous config: one per sensor with an interval (seconds).
	 */
	private void scheduleSensorAlarms(List<SensorConfig> sensors)
	{
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancelling needs only the id: PendingIntent matching ignores extras, so params and
		// action can be null and still match the stored alarm.
		for (String id : PrefsManager.getInstance().getRepeatingSensorIds())
			alarms.cancel(sensorAlarm(id, null, null));

		List<String> ids = new ArrayList<String>();
		for (SensorConfig sensor : sensors)
		{
			// No id, no schedule or an interval of 0 or less means no repeating alarm for that
			// sensor.
			if (sensor.getSensorId() == null || sensor.getSchedule() == null || sensor.getSchedule().getInterval() <= 0)
				continue;

			// Seconds to milliseconds in long arithmetic: 900 gives 900000, and the first firing
			// comes one interval from now, not immediately.
			long interval = sensor.getSchedule().getInterval() * 1000L;
			// Elapsed time counts from boot and wakes the device; these alarms do not survive a
			// reboot, which is why OnDeviceStartedReceiver sets them again.
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval,
					sensorAlarm(sensor.getSensorId(), sensor.getSensorParamsAsBundle(), sensor.getActionId()));
			ids.add(sensor.getSensorId());
		}
		// Overwrites the list with this config's ids, so sensors dropped from the config are not
		// cancelled again on the next run.
		PrefsManager.getInstance().setRepeatingSensorIds(ids);
	}

	/**
	 * The sensor id in the data keeps one PendingIntent per sensor.
	 */
	private PendingIntent sensorAlarm(String sensorId, Bundle params, String action)
	{
		// All alarms use request code 0, so the data URI is what keeps them apart;
		// FLAG_UPDATE_CURRENT puts the new params and action into an existing PendingIntent for
		// the same sensor.
		Intent intent = SensorDataCollectionService.getStartingIntent(this, sensorId, params, action)
				.setData(Uri.fromParts("sensor", sensorId, null));
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
