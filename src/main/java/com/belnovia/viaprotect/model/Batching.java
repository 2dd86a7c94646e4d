/*
 * An immutable holder of the batching settings, set only through the constructor;
 * SensorDownloadService stores it in preferences from the upload config.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * Upload batching: whether it is on, how often in seconds, and whether it pauses on low battery.
 */
public class Batching {

	@JsonField(value = "enabled")
	private boolean enabled;

	/**
	 * Seconds; the constructor accepts any value, including zero or a negative number, without
	 * checking.
	 */
	@JsonField(value = "frequency")
	private long frequency;

	@JsonField(value = "suspendOnLowBattery")
	private boolean suspendOnLowBattery;

	public Batching(boolean enabled, long frequency, boolean suspendOnLowBattery) {
		this.enabled = enabled;
		this.frequency = frequency;
		this.suspendOnLowBattery = suspendOnLowBattery;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getFrequency() {
		return frequency;
	}

	public boolean isSuspendOnLowBattery() {
		return suspendOnLowBattery;
	}
}
