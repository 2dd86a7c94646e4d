/*
 * Read-only upload settings filled from JSON: whether cellular data may be used, and the batching
 * rules.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

public class UploadConfig {

	@JsonField(value = "allowCellularData")
	private boolean allowCellularData;

	@JsonField(value = "batching")
	private Batching batching;

	public boolean isAllowCellularData() {
		return allowCellularData;
	}


	public Batching getBatching() {
		return batching;
	}


}
