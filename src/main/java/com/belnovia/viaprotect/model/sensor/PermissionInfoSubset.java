/*
 * Keeps a permission's name, its protection level as an int without decoding it, and its group.
 */
package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

public class PermissionInfoSubset {

	@JsonField(name = "name")
	public String name;

	@JsonField(name = "protectionLevel")		
	public int protectionLevel;
	@JsonField(name = "group")
	public String group;
}
