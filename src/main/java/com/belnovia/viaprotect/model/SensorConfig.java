/*
 * Holds one sensor's configuration: which sensor, which action, its schedule and string
 * parameters, plus display fields that are filled from JSON through @JsonField. It also travels as
 * a Parcelable. writeToParcel and the private Parcel constructor form a pair that must write and
 * read the same fields in the same order. getSensorParamsAsBundle copies the parameter map into a
 * Bundle for Android APIs.
 */
package com.belnovia.viaprotect.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sensors.JsonField;
import sensors.ParcelUtils;

public class SensorConfig implements Parcelable {

	/**
	 * The Parcelable lookup point; createFromParcel hands the parcel to the private constructor
	 * below.
	 */
	public static Parcelable.Creator<SensorConfig> CREATOR = new Parcelable.Creator<SensorConfig>() {
		public SensorConfig createFromParcel(Parcel in) {
			return new SensorConfig(in);
		}

		public SensorConfig[] newArray(int size) {
			return new SensorConfig[size];
		}
	};

	@JsonField(value = "sensorId")
	private String sensorId;

	@JsonField(value = "actionId")
	private String actionId;

	@JsonField(value = "schedule")
	private Schedule schedule;

	@JsonField(value = "params")
	private Map<String,String> sensorParams;

    @JsonField(value = "name")
    String name;

    @JsonField(value = "description")
    String description;

    @JsonField(value = "batteryImpact")
    String batteryImpact;

    @JsonField(value = "platform")
    List<String> platform;

    @JsonField(value = "hasSettings")
    boolean hasSettings;

	public SensorConfig() {

	}

	/**
	 * Starts with an empty Schedule so that getSchedule is non-null after this constructor. The
	 * no-argument constructor leaves every field unset.
	 */
	public SensorConfig(String sensorId) {
		this.sensorId = sensorId;
		this.schedule = new Schedule();
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public Map<String,String> getSensorParams() {
		return this.sensorParams;
	}

	/**
	 * Returns null, not an empty Bundle, when the map is null or empty, so callers must check for
	 * null. A map of {"interval":"60"} becomes a one-entry Bundle holding the string "60".
	 */
	public Bundle getSensorParamsAsBundle() {
        Bundle bundle = null;
        if(sensorParams != null && !sensorParams.isEmpty()) {
            bundle = new Bundle(sensorParams.size());
            for(String key:sensorParams.keySet()) {
                bundle.putString(key, sensorParams.get(key));
            }
        }
        return bundle;
    }

	public void setSensorParams(Map<String,String> sensorParams) {
		// A null argument is replaced by a new empty HashMap, so after this call getSensorParams
		// does not return null.
		this.sensorParams = (sensorParams == null) ? new HashMap<String,String>() : sensorParams;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("SensorConfig [");
		builder.append("sensorId=");
		builder.append(sensorId);
		builder.append(", ");

		if(sensorParams != null)
			builder.append("sensorParams=").append(sensorParams) .append(", ");

		if(schedule != null)
			builder.append("schedule=").append(schedule).append(", ");

		if(actionId != null)
			builder.append("actionId=").append(actionId);

		builder.append("]");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor: sensorId, schedule, actionId, then
		// params. The JSON display fields (name, description and so on) are not part of the
		// parcel.
		dest.writeString(sensorId);
		dest.writeParcelable(schedule, flags);
		dest.writeString(actionId);
		ParcelUtils.writeMap(sensorParams, dest);
	}

	private SensorConfig(Parcel in) {
		sensorId = in.readString();
		schedule = in.readParcelable(Schedule.class.getClassLoader());
		actionId = in.readString();
		sensorParams = ParcelUtils.readMap(sensorParams, in);
	}

}
