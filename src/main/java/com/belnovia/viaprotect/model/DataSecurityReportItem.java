/*
 * A public-field JSON mapping of the data security report, with the three shares and their
 * matching connection counts.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * Encrypted, unencrypted and unknown traffic, as percentages and as connection counts.
 */
public class DataSecurityReportItem {

	/**
	 * All fields are plain ints, so values the reply omits stay 0.
	 */
	@JsonField(value = "total")
	public int total;

	@JsonField(value = "encrypted")
	public int encrypted;

	@JsonField(value = "unencrypted")
	public int unencrypted;

	@JsonField(value = "unknown")
	public int unknown;

	@JsonField(value = "encryptedCount")
	public int encryptedCount;

	@JsonField(value = "unencryptedCount")
	public int unencryptedCount;

	@JsonField(value = "unknownCount")
	public int unknownCount;
}
