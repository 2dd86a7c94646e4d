/*
 * Holds the byte counts for one uid under rxBytes and txBytes.
 */
package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

public class ProcUidStat {

	@JsonField(name = "rxBytes")
	public long recieved;

	@JsonField(name = "txBytes")
	public long sent;

	/**
	 * True only when both counts are zero. Traffic in a single direction is not blank.
	 */
	public boolean isBlank() {
		if (sent== 0 && recieved == 0)
			return true;
		else 
			return false;
	}
}
