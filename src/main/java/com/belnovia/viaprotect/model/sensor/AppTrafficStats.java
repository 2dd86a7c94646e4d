package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

/**
 * Traffic counters for one uid. Both directions are held in traffic under the key "ProcUidStat".
 */
public class AppTrafficStats {

	@JsonField(name = "packageName")
	public String packageName;
	@JsonField(name = "ProcUidStat")
	public ProcUidStat traffic;
	
	@JsonField(name = "uid")
	public int uid;

	@Override
	public String toString() {
		return uid+ " " +packageName;
	}
}
