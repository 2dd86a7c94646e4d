/*
 * Holds one Wi-Fi scan result: names, capability string, frequency and signal level.
 */
package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

public class WifiScanResultSubset {

	@JsonField(name = "ssid")
	public String SSID;	

	@JsonField(name = "bssid")
	public String BSSID;

	@JsonField(name = "capabilities")
	public String capabilities;

	@JsonField(name = "frequency")	
	public int frequency;

	@JsonField(name = "level")
	public int level;

	/**
	 * The field is named timestamp but is written under the key timestamp-since-last-seen.
	 */
	@JsonField(name = "timestamp-since-last-seen")
	public long timestamp;
}
