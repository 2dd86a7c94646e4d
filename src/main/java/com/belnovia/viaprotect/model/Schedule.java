/*
 * A sensor schedule mapped from JSON and also Parcelable, so it can travel inside Intents and
 * Bundles. writeToParcel and CREATOR must keep the same field order.
 */
package com.belnovia.viaprotect.model;

import android.os.Parcel;
import android.os.Parcelable;

import sensors.JsonField;

/**
 * When a sensor runs: now (once), and/or repeatedly every interval seconds (0 for no repeat).
 */
public class Schedule implements Parcelable {

	public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
		public Schedule createFromParcel(Parcel in) {
			Schedule schedule = new Schedule();
			// Reads in exactly the order writeToParcel writes, the int flag and then the long;
			// swapping either side would corrupt both values.
			schedule.now = in.readInt() != 0;
			schedule.interval = in.readLong();
			return schedule;
		}

		public Schedule[] newArray(int size) {
			return new Schedule[size];
		}
	};

	@JsonField(value = "now")
	private boolean now;

	/**
	 * Seconds; SensorDownloadService multiplies it by 1000 for its alarms, so 3600 means an alarm
	 * every hour, and 0 or less sets no alarm.
	 */
	@JsonField(value = "interval")
	private long interval;

	public boolean isNow() {
		return now;
	}

	public long getInterval() {
		return interval;
	}

	@Override
	public String toString() {
		return "Schedule [now=" + now + ", interval=" + interval + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A boolean travels as 1 or 0 because it is written with writeInt.
		dest.writeInt(now ? 1 : 0);
		dest.writeLong(interval);
	}
}
