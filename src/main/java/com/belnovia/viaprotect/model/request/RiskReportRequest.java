/*
 * A POST that sends a device risk snapshot for scoring. getPayload builds a fresh holder each
 * time, and the holder's constructor gathers every value at that moment. The values are the stored
 * last upload time, several device-state checks made with the request's context, the OS API level,
 * and the inverse of the prefs manager's active flag. Each value is stored as a string.
 */
package com.belnovia.viaprotect.model.request;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import sensors.AppEnvironment;
import sensors.ByteCodec;
import sensors.JsonField;
import sensors.Logger;
import sensors.PrefsManager;

public class RiskReportRequest extends BasePostRequest {

	private static final Uri TARGET_URI = Uri.withAppendedPath(BASE_URI, "mobile/v1/report/vp-score");

	private Context mContext;

	public RiskReportRequest(Context context) {
		this.mContext = context;
	}

	@Override
	protected Uri getTargetUri() {
		return TARGET_URI;
	}

	@Override
	public String getPayload() {
		return AppEnvironment.getInstance().getSerializer().serialize(new JsonObjectHolder());
	}

	/**
	 * An inner class, so that its constructor can reach the enclosing request's context.
	 */
	class JsonObjectHolder {

		@JsonField(value = "last-checkin")
		public String lastCheckin;

		@JsonField(value = "rooted")
		public String rooted;

		@JsonField(value = "passcode")
		public String passcode;

		@JsonField(value = "unknown-sources")
		public String unknownSources;

		@JsonField(value = "adbd-debuggable")
		public String adbdDebuggable;

		@JsonField(value = "os-version")
		public String osVersion;

		@JsonField(value = "insecure-wifi")
		public String insecureWifi;

		@JsonField(value = "platform")
		public String platform;

		private JsonObjectHolder() {
			final long lastUploaded = PrefsManager.getInstance().getUploadDataLastUploaded();

			// When the stored time is zero or negative, lastCheckin stays null, while the debug
			// line still logs the raw value.
			if(lastUploaded > 0) {
				this.lastCheckin = Long.toString(lastUploaded);
			}

			Logger.debug("last-checkin: " + Long.toString(lastUploaded));
			this.rooted = Boolean.toString(ByteCodec.isRooted(mContext));
			Logger.debug("rooted: " + this.rooted);
			this.passcode = Boolean.toString(ByteCodec.isPasscodeSet(mContext));
			Logger.debug("passcode: " + this.passcode);
			this.unknownSources = Boolean.toString(ByteCodec.isUnknownSourcesEnabled(mContext));
			Logger.debug("unknown-sources: " + this.unknownSources);
			this.adbdDebuggable = Boolean.toString(ByteCodec.isAdbDebuggable(mContext));
			Logger.debug("adbd-debuggable: " + this.adbdDebuggable);
			// Sent as the numeric API level string, for example "30", not as a release name.
			this.osVersion = Integer.toString(Build.VERSION.SDK_INT);
			Logger.debug("os-version: " + this.osVersion);

			// The negation of isActive: active gives "false" and inactive gives "true".
			this.insecureWifi = Boolean.toString(!PrefsManager.getInstance().isActive());
			Logger.debug("insecure-wifi: " + this.insecureWifi);

			this.platform = "android";
			Logger.debug("platform: " + this.platform);
		}
	}

}
