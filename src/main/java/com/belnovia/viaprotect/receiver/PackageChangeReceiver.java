/*
 * Hands package broadcasts to ActionManager as an action and package name pair.
 */
package com.belnovia.viaprotect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sensors.ActionManager;

/**
 * Records package added, replaced and removed broadcasts for the appsInstalled sensor.
 */
public class PackageChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Package broadcasts carry a package: URI whose scheme-specific part is the package name,
		// so intents without data are skipped.
		if (intent.getData() != null)
			ActionManager.getInstance(context).addAction(intent.getAction(), intent.getData().getSchemeSpecificPart());
	}
}
