/*
 * A sensor configuration document read from JSON: global app settings, the per-sensor SensorConfig
 * list, the organization id, and the creation and update timestamps. Only sensors has a setter,
 * and the timestamps have no getter here.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.GlobalAppConfig;
import com.belnovia.viaprotect.model.SensorConfig;

import java.util.List;

import sensors.JsonField;

public class SensorConfigResponse  extends BaseResponse {

	@JsonField(value = "globals")
	private GlobalAppConfig config;

	@JsonField(value = "sensors")
	private List<SensorConfig> sensors;

	@JsonField(value = "organizationId")
	private String orgId;

	@JsonField(value = "createdAt")
	private long createdAt;

	@JsonField(value = "updatedAt")
	private long updatedAt;


	public List<SensorConfig> getSensors() {
		return sensors;
	}

	public void setSensors(List<SensorConfig> sensors) {
		this.sensors = sensors;
	}

	public GlobalAppConfig getConfig() {
		return config;
	}

	public String getOrgId() {
		return orgId;
	}
}
