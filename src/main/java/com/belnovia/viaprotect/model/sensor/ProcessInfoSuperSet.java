/*
 * Pairs a running process's RunningAppProcessInfo with an app name and a memory snapshot.
 */
package com.belnovia.viaprotect.model.sensor;

import android.app.ActivityManager;

import sensors.JsonField;

public class ProcessInfoSuperSet {

	public ProcessInfoSuperSet() {
		
	}
	
	/**
	 * Sets only processInfo. appname and memoryInfo stay null until assigned.
	 */
	public ProcessInfoSuperSet(ActivityManager.RunningAppProcessInfo procInfo) {
		this.processInfo = procInfo;		
	}
	
	@JsonField(name = "RunningAppProcessInfo")
	public ActivityManager.RunningAppProcessInfo processInfo;
	
	@JsonField(name = "RunningAppName")
	public String appname;	
	
	@JsonField(name = "MemoryInfo")
	public MemoryInfoSubset memoryInfo;
}
