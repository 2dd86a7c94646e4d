/*
 * A feed item that is Serializable, so it can be put into Intent extras and Bundles as a whole,
 * body included. The body holds only plain fields. The two vulnerability ints are indexes into the
 * enums declared here, so the order of the enum constants is part of the data format.
 */
package com.belnovia.viaprotect.model;

import java.io.Serializable;

import sensors.JsonField;

/**
 * One security-feed item. The body's vulnerabilityType and vulnerabilityStatus are the ordinals
 * of VUL_TYPE and VUL_STATUS.
 */
public class NotificationItem implements Serializable {

	/**
	 * A fixed id keeps previously serialized items readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Ordinal order is significant: reordering or inserting constants changes what every received
	 * vulnerabilityType means.
	 */
	public enum VUL_TYPE {
		OS, APP, INTERNET, WIFI, SETTINGS
	}

	/**
	 * Same rule as VUL_TYPE: body.vulnerabilityStatus indexes these, from 0 SECURED to 7
	 * NO_PASSCODE.
	 */
	public enum VUL_STATUS {
		SECURED, UNINSTALLED, FIXED_UPDATED, FIXED_NOT_INSTALLED, NOT_SECURED_INSTALLED, NOT_SECURED_UNINSTALLED,
		FIXED_NOT_UPDATED, NO_PASSCODE
	}

	@JsonField(value = "id")
	public String id;

	@JsonField(value = "title")
	public String title;

	@JsonField(value = "body")
	public NotificationBody body;

	/**
	 * The type the body names; OS when it names none of them.
	 */
	public VUL_TYPE getVuneralbilityType() {
		// A missing body counts as 0, which is OS; for example, 2 gives INTERNET, while 5 or -1
		// fall back to OS.
		int type = body != null ? body.vulnerabilityType : 0;
		return type >= 0 && type < VUL_TYPE.values().length ? VUL_TYPE.values()[type] : VUL_TYPE.OS;
	}

	public static class NotificationBody implements Serializable {

		private static final long serialVersionUID = 1L;

		public String mainTitle;
		public String detailTitle;
		public String primaryText;
		public String teaserText;
		public String recommendation;
		public String alertText;
		public String statusText;
		public String learnMoreUrl;
		public String infoLink;
		public String imageUrl;
		public String shareText;
		public String emailText;
		public String emailSubject;
		public String tweetText;
		public String facebookText;
		public String twitterHandle;
		public String email;
		public String vendor;
		public String affectedSoftware;
		public long timeStamp;
		public int vulnerabilityType;
		public int vulnerabilityStatus;
	}
}
