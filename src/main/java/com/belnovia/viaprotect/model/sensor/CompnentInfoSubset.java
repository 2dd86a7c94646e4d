/*
 * Copies the serializable part of an Android ComponentInfo. populate fills the shared fields
 * first, then the permission fields that fit the subtype.
 */
package com.belnovia.viaprotect.model.sensor;

import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import sensors.JsonField;

public class CompnentInfoSubset {
		
	@JsonField(name = "enabled")
	boolean enabled;

	@JsonField(name = "exported")
	boolean exported;

	@JsonField(name = "name")
	String name;

	@JsonField(name = "permission")
	String permission;

	@JsonField(name = "permissionRead")
	String permissionRead;

	@JsonField(name = "permissionWrite")
	String permissionWrite;

	@JsonField(name = "processName")
	String processName;

	@JsonField(name = "label")
	String label;

	@JsonField(name = "desc")
	String description;


	/**
	 * Receivers arrive as ActivityInfo and take the activity branch. Label and description are
	 * left untouched. Reusing one object for a provider and then a service keeps the old read and
	 * write permissions.
	 */
	public void populate(ComponentInfo componentInfo) {
		this.enabled = componentInfo.enabled;
		this.exported = componentInfo.exported;
		this.name = componentInfo.name;
		this.processName = componentInfo.processName;
		if (componentInfo instanceof ServiceInfo) {
			permission = ((ServiceInfo) componentInfo).permission;
		} else if (componentInfo instanceof ActivityInfo) {
			permission = ((ActivityInfo) componentInfo).permission;
		} else if (componentInfo instanceof ProviderInfo) {
			permissionRead = ((ProviderInfo) componentInfo).readPermission;	
			permissionWrite = ((ProviderInfo) componentInfo).writePermission;
		}
	}	
}
