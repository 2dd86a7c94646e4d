/*
 * The common base of the background services, adding the preferences and an offline check to the
 * wakeful work.
 */
package com.belnovia.viaprotect.service;

import android.content.SharedPreferences;

import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import sensors.AppEnvironment;
import sensors.ConnectivityChecker;

/**
 * The app's background services: wakeful work with the app preferences at hand (the file
 * PrefsManager writes) and the connectivity check.
 */
public abstract class BaseService extends WakefulIntentService
{
	/**
	 * Null until onCreate runs; doWakefulWork runs after onCreate, so subclasses can use it there.
	 */
	protected SharedPreferences mPrefs;

	public BaseService(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mPrefs = AppEnvironment.getInstance().getPrefs();
	}

	protected boolean isOffline()
	{
		// Inverted so callers can return early with a single if (isOffline()) check.
		return !ConnectivityChecker.isOnline(this);
	}
}
