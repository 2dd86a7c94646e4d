/*
 * Holds one saved Wi-Fi network for the serializer. The allowed cipher, algorithm, key-management
 * and protocol sets are kept as text, and only hiddenSSID is boolean.
 */
package com.belnovia.viaprotect.model.sensor;

import sensors.JsonField;

public class WifiConfigurationSubset {

	@JsonField(name = "ssid")
	public String SSID;

	@JsonField(name = "bssid")
	public String BSSID;

	/**
	 * Held as text, not a numeric code.
	 */
	@JsonField(name = "status")
	public String status;	

	@JsonField(name = "macAddr")
	public String macAddr;

	@JsonField(name = "allowGroupCipher")
	public String allowGroupCipher;

	@JsonField(name = "allowedAuthAlgorithms")
	public String allowedAuthAlgorithms;	

	@JsonField(name = "allowedKeyManagement")	
	public String allowedKeyManagement;
		
	@JsonField(name = "allowedPairwiseCiphers")
	public String allowedPairwiseCiphers;
		
	@JsonField(name = "allowedProtocols")
	public String allowedProtocols;
	
	@JsonField(name = "wapEnterpriseConfig")
	public String wapEnterpriseConfig;
	 
	@JsonField(name = "hidden-ssid")
	public boolean hiddenSSID;	
}
