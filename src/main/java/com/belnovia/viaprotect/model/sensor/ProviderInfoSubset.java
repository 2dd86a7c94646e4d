/*
 * Holds one content provider's authority, read and write permission strings and owning package,
 * each written to JSON under a lowercase key.
 */
package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

public class ProviderInfoSubset {

	@JsonField(name = "authority")
	public String authority;

	@JsonField(name = "readpermission")
	public String readpermission;

	@JsonField(name = "writepermission")		
	public String writepermission;

	@JsonField(name = "packagename")		
	public String packagename;

	/**
	 * Stores all four arguments exactly as passed, with no checks, so any of them may be null.
	 */
	public ProviderInfoSubset(String authority, String readpermission,
			String writepermission, String packagename) {
		this.authority = authority;
		this.readpermission = readpermission;
		this.writepermission = writepermission;
		this.packagename = packagename;
	}

	@Override
	public String toString() {
		// Only the authority appears here, not the permissions or package.
		return "ProviderInfo:" + authority ;
	}
}
