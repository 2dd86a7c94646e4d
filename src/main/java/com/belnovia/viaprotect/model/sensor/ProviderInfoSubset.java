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
	 * The name argument is stored as the authority.
	 */
	public ProviderInfoSubset(String name, String readpermission,
			String writepermission, String packagename) {
		this.authority = name;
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
