/*
 * Two keyguard flags: whether the lock screen is secured and whether it is locked now.
 */
package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

public class DeviceAdminSubset {
	
	@JsonField(name = "keyguard-secure")
	public boolean KGSecure;
	
	@JsonField(name = "keyguard-locked")
	public boolean KGLocked;

}
