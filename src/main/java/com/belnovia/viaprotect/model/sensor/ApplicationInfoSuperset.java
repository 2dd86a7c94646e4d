/*
 * Holds one installed package as a flat record for the JSON serializer, with keys taken from the
 * field annotations, mostly hyphenated. The only behaviour is toString.
 */
package com.belnovia.viaprotect.model.sensor;

import java.util.List;

import sensors.JsonField;

public class ApplicationInfoSuperset {

	/**
	 * Nested object, serialized with its own annotated fields under "apk-info".
	 */
	@JsonField(name = "apk-info")
	public ApkInfo apkInfo;

	@JsonField(name = "class-name")
	public String className;


	@JsonField(name = "data-dir")
	public String dataDir;


	@JsonField(name = "description")
	public String description;

	@JsonField(name = "description-res")
	public int descriptionRes;

	/**
	 * Kept as one int, with the bits not split out here.
	 */
	@JsonField(name = "flags")
	public int flags;

	@JsonField(name = "installer")
	public String installer;

	@JsonField(name = "label")
	public String label;

	@JsonField(name = "last-update-time")
	public long lastUpdateTime;
	
	@JsonField(name = "first-installed-time")
	public long firstInstalledTime;

	@JsonField(name = "manage-space-activity-name")
	public String manageSpaceActivityName;

	@JsonField(name = "name")
	public String name;
	
	@JsonField(name = "permission")
	public String permission;


	@JsonField(name = "process-name")
	public String processName;


	@JsonField(name = "public-source-dir")
	public String publicSourceDir;


	@JsonField(name = "shared-user-id")
	public String sharedUserId;

	@JsonField(name = "shared-user-label")
	public String sharedUserLabel;

	/**
	 * Richer entries than requestedPermissions, each with a name, a protection level and a group.
	 */
	@JsonField(name = "permissions")
	public List<PermissionInfoSubset> permissions;

	/**
	 * Activities, receivers, services and providers all use the same CompnentInfoSubset shape.
	 * Only the permission fields differ by kind.
	 */
	@JsonField(name = "activities")
	public List<CompnentInfoSubset> activities;


	@JsonField(name = "receivers")
	public List<CompnentInfoSubset> receivers;

	@JsonField(name = "services")
	public List<CompnentInfoSubset> services;


	@JsonField(name = "providers")
	public List<CompnentInfoSubset> providers;

	@JsonField(name = "enabled")
	public boolean enabled;


	@JsonField(name = "task-affinity")
	public String taskAffinity;


	@JsonField(name = "source-dir")
	public String sourceDir;


	@JsonField(name = "version-name")
	public String versionName;

	@JsonField(name = "version-code")	
	public int versionCode;

	
	@JsonField(name = "debuggable")	
	public boolean debuggable;

	@JsonField(name = "uid")
	public int uid;

	@JsonField(name = "package-name")
	public String packageName;	
	
	/**
	 * Each signature is held as a string, one list entry per signature.
	 */
	@JsonField(name = "signatures")
	public List<String> signatures;

	/**
	 * Serialized under its camel-case key, unlike the hyphenated keys around it.
	 */
	@JsonField(name = "exploitingFakeIdBug")
	public boolean exploitingFakeIdBug;

	/**
	 * A plain array of permission names, kept apart from the structured permissions list.
	 */
	@JsonField(name = "requestedPermissions")
	public String[] requestedPermissions;
	
	/**
	 * Returns only the package name, so it gives null when packageName has not been set.
	 */
	@Override
	public String toString() {		
		return packageName;
	}
}
