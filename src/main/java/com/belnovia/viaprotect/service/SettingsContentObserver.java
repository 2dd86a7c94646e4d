/*
 * Watches two device settings read through ByteCodec, unknown-source installs and ADB debugging.
 * The constructor caches both values; each onChange rereads both, updates whichever cache differs,
 * and posts at most one ScoreRefreshed event per callback.
 */
package com.belnovia.viaprotect.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import sensors.AppEvents;
import sensors.ByteCodec;
import sensors.EventBus;

/**
 * Watches the unknown sources and ADB debugging settings and posts an event
 * when either of them changes.
 */
public class SettingsContentObserver extends ContentObserver
{
	/**
	 * Last seen values, compared on every change so that callbacks for unrelated settings post
	 * nothing.
	 */
	private boolean mCurrentUnknownSourceSetting;
	private Context mContext;
	private boolean mAdbDebugSetting;

	public SettingsContentObserver(Handler handler, Context context)
	{
		super(handler);
		mContext = context;
		mCurrentUnknownSourceSetting = ByteCodec.isUnknownSourcesAllowed(mContext);
		mAdbDebugSetting = ByteCodec.isAdbDebugEnabled(mContext);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		boolean needUpdate = false;

		boolean currentUnknownSourcesAllowed = ByteCodec.isUnknownSourcesAllowed(mContext);
		boolean adbDebugEnabled = ByteCodec.isAdbDebugEnabled(mContext);

		if(currentUnknownSourcesAllowed != mCurrentUnknownSourceSetting)
		{
			needUpdate = true;
			mCurrentUnknownSourceSetting = currentUnknownSourcesAllowed;
		}

		if(adbDebugEnabled != mAdbDebugSetting)
		{
			needUpdate = true;
			mAdbDebugSetting = adbDebugEnabled;
		}

		// Example: ADB turns on while unknown sources stays off, so only the second check sets
		// needUpdate and a single event is posted.
		if (needUpdate)
			EventBus.getInstance().post(new AppEvents.ScoreRefreshed());
	}
}
