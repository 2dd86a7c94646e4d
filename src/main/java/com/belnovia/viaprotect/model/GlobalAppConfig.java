/*
 * Maps the "upload" object to UploadConfig; SensorDownloadService treats a null result as no
 * upload rules.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * The "globals" part of the sensor configuration.
 */
public class GlobalAppConfig {

	@JsonField(value = "upload")
	private UploadConfig uploadConfig;

	public UploadConfig getUploadConfig() {
		return uploadConfig;
	}
}
