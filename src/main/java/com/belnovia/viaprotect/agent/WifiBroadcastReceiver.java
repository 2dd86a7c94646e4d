/*
 * Watches Wi-Fi supplicant and network state broadcasts. On a connection it finds the current
 * configured network, classes it as secure by key management or a WEP key, and checks whether its
 * SSID is whitelisted through a content query. It may then raise a local notification and queue an
 * event for SensorDataCollectionService. PrefsManager's active flag records whether the last
 * network seen was secure, so "secure" events are sent only after an insecure state. When Wi-Fi is
 * turned off or the access point is lost, the flag returns to true with a "secure" event. Static
 * fields throttle repeat notifications for the same SSID within the process.
 */
package com.belnovia.viaprotect.agent;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.belnovia.viaprotect.agent.activities.NotificationDetailsActivity;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SensorDataCollectionService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.util.List;
import java.util.Random;

import sensors.ArrayFormatter;
import sensors.Logger;
import sensors.PrefsManager;
import sensors.UiUtils;
import sensors.WifiHotspotCursor;
import sensors.WifiHotspotQuery;

/**
 * Listens for updates on WiFi connection status.
 * Detects and reacts to insecure WiFi connections.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Time of the latest shouldNotify call for any SSID; it is static so it carries across
     * receiver instances in the same process.
     */
    private static long lastCheckTime = 0;
    /**
     * Configuration whose SSID last triggered a notification check for a new SSID; shouldNotify
     * compares SSIDs against it.
     */
    private static WifiConfiguration lastConfiguration = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an APK key ID, every Wi-Fi broadcast is ignored, including disconnects, so the
        // active flag is not touched.
        if (!PrefsManager.getInstance().hasApkKeyId()) {
            // If there is no APK Key ID, just return and don't worry about WiFi events.
            return;
        }

        String action = intent.getAction();

        // One connection can produce both broadcasts, so handleWifiConnected may run twice. The
        // second run finds active already set and the SSID throttled, so it sends no duplicate
        // event or notification.
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState supplicantState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // isValidState rejects the UNINITIALIZED and INVALID states, and only COMPLETED is
            // treated as connected.
            if (SupplicantState.isValidState(supplicantState)) {
                if (supplicantState == SupplicantState.COMPLETED) {
                    handleWifiConnected(context);
                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        handleWifiConnected(context);
                    }
                } else {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        // Sends "secure" only when the flag says the last network was insecure, so
                        // repeated disconnect broadcasts report once.
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
							// WiFi is disabled. Mark the current WiFi network as "secure" again.
                            if (!PrefsManager.getInstance().isActive()) {
                                Logger.debug("[OpenWiFi] WiFi was turned off");
                                PrefsManager.getInstance().setActive(true);
                                Bundle bundle = new Bundle();
                                bundle.putString("status", "secure");
                                sendEvent(context, bundle);
                            }
                        } else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            if (networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                            	// Wi-Fi is still enabled and the network is DISCONNECTED, yet the
                            	// supplicant still reports COMPLETED; the code reads this as the
                            	// access point having gone away.
                            	if (wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED)) {
                            		if (!PrefsManager.getInstance().isActive()) {
                                        Logger.debug("[OpenWiFi] Access point turned off or out of range");
                                        PrefsManager.getInstance().setActive(true);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("status", "secure");
                                        sendEvent(context, bundle);
                            		}
                            	}
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void handleWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        // A null or empty list of configured networks leaves the flag and prefs unchanged.
        if (configuredNetworks == null || configuredNetworks.isEmpty()) {
            return;
        }

        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            // Only the first configuration marked CURRENT is handled; the break below ends the
            // loop after it.
            if (wifiConfiguration.status == WifiConfiguration.Status.CURRENT) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                String ssid = wifiConfiguration.SSID;
                String bssid = connectionInfo.getBSSID();
                boolean hotspotMatched = isWhitelisted(context, ssid, bssid);
                boolean hideNotification = PrefsManager.getInstance().isHideNotifications();
                boolean secured = isSecure(wifiConfiguration);
                boolean prev = PrefsManager.getInstance().isActive();
                // The bundle is built before any decision, so its status follows the precedence in
                // buildEventBundle.
                Bundle bundle = buildEventBundle(hotspotMatched, secured, wifiConfiguration, connectionInfo);

                // For an insecure network the event is sent only together with a notification. If
                // the SSID is whitelisted, notifications are hidden or shouldNotify throttles it,
                // nothing is sent, though the active flag still becomes false below.
                if (!secured) {
                    boolean show = shouldNotify(wifiConfiguration);

                    // device has connected to an un-secure wifi connection.
                    if (!hotspotMatched && !hideNotification && show) {
                        // Wifi is insecure and not whitelisted.
                        // Raise a local notification...
                        Logger.debug("[OpenWiFi] raising local notification: not-secure and not whitelisted and show notification");
                        showNotification(context, ssid, bssid);
                        Logger.debug("[OpenWiFi] sending event to server: not-secure");
                        sendEvent(context, bundle);
                    }
                } else {
                    // A secure network is reported only when the previous state was insecure, so
                    // reconnects between secure networks stay silent.
                    if (!prev) {
                        // Report back to the server only when connecting to a secure wifi from an insecure wifi.
                        Logger.debug("[OpenWiFi] sending event to server: secure");
                        sendEvent(context, bundle);
                    }
                }
                // For example, prev true and an open network sets the flag to false; a later WPA
                // network then sees prev false, sends "secure" and sets the flag back to true.
                if (prev != secured) {
                    PrefsManager.getInstance().setActive(secured);
                }

                // break out of loop
                break;
            }

        }
    }

	private boolean shouldNotify(WifiConfiguration current) {
		boolean show = false;
		
		// A check is shown for the first network seen or for a change of SSID; lastConfiguration
		// is replaced only in that case.
		if (lastConfiguration == null || !lastConfiguration.SSID.equals(current.SSID)) {
    		 lastConfiguration = current;
    		 show = true;
		} else {
			// 60*60*1000 is 3,600,000 ms, one hour. lastCheckTime is refreshed on every call, so
			// connections to one SSID at 0, 50 and 100 minutes notify only at 0, because each gap
			// is under an hour.
			if (System.currentTimeMillis() - lastCheckTime > 60*60*1000) {
    			show = true;
    		}
		}
		
		lastCheckTime = System.currentTimeMillis();
		
		return show;
	}

	private void sendEvent(Context context, Bundle bundle) {
        // Every event, including "secure" status ones, triggers a score refresh and is queued
        // under the "insecureWifi" type.
        UiUtils.requestScoreRefresh(context);
        WakefulIntentService.sendWakefulWork(context, SensorDataCollectionService.getStartingIntent(context, "insecureWifi", bundle, "ACTION_SEND_DATA_TO_SERVER"));
    }

    private void showNotification(Context context, String ssid, String bssid) {
        String title = context.getString(R.string.notification_wifi_connnect_title);
        String text = context.getString(R.string.notification_wifi_connnect_msg, ssid);
        // nextInt(Integer.MAX_VALUE - 1001) gives 0 to MAX_VALUE - 1002, so the id falls in 1001
        // to MAX_VALUE - 1. It is also the PendingIntent request code, so FLAG_UPDATE_CURRENT
        // rarely overwrites an earlier notification's intent.
        int notificationId = new Random().nextInt(Integer.MAX_VALUE - 1001) + 1001;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, NotificationDetailsActivity.createWifiIntent(context, ssid, bssid), PendingIntent.FLAG_UPDATE_CURRENT);
        UiUtils.showNotification(context, notificationId, title, text, pendingIntent);
    }

    private Bundle buildEventBundle(boolean hotspotMatched, boolean secured, WifiConfiguration wifiConfiguration, WifiInfo wifiInfo) {
        Bundle bundle = new Bundle();
        
        // Secure takes precedence over whitelisted, so a whitelisted WPA network reports "secure".
        if (secured) {
        	bundle.putString("status", "secure");
        } else if (hotspotMatched) {
        	bundle.putString("status", "whitelisted");
        } else {
        	bundle.putString("status", "insecure");
        }
        
        bundle.putString("ssid", wifiConfiguration.SSID);
        bundle.putString("bssid", wifiInfo.getBSSID());
        bundle.putString("hidden-ssid", wifiConfiguration.hiddenSSID ? "true" : "false");
        bundle.putString("macAddr", wifiInfo.getMacAddress());
        // The configuration's allowed-* BitSets are turned into text using the framework's name
        // tables for each category.
        bundle.putString("allowGroupCipher", ArrayFormatter.join(wifiConfiguration.allowedGroupCiphers,  WifiConfiguration.GroupCipher.strings));
        bundle.putString("allowedAuthAlgorithms", ArrayFormatter.join(wifiConfiguration.allowedAuthAlgorithms, WifiConfiguration.AuthAlgorithm.strings));
        bundle.putString("allowedKeyManagement", ArrayFormatter.join(wifiConfiguration.allowedKeyManagement, WifiConfiguration.KeyMgmt.strings));
        bundle.putString("allowedPairwiseCiphers", ArrayFormatter.join(wifiConfiguration.allowedPairwiseCiphers, WifiConfiguration.PairwiseCipher.strings));
        bundle.putString("allowedProtocols", ArrayFormatter.join(wifiConfiguration.allowedProtocols, WifiConfiguration.Protocol.strings));
        // enterpriseConfig exists only from API 18, so the check guards older devices and networks
        // without enterprise settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiConfiguration.enterpriseConfig != null) {
            bundle.putString("wapEnterpriseConfig", wifiConfiguration.enterpriseConfig.toString());
        }
        
        return bundle;
    }

    private boolean isWhitelisted(Context context, String ssid, String bssid) {
        boolean whitelisted = false;
        WifiHotspotQuery query = new WifiHotspotQuery();
        query.whereSsid(ssid);
        WifiHotspotCursor cursor = query.query(context.getContentResolver());
        // Any row matching the SSID counts as whitelisted; the cursor is closed whether or not it
        // had rows.
        if (cursor != null && cursor.getCount() > 0) {
            whitelisted = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return whitelisted;
    }

    /**
     * @return whether the encryption is secure
     */
    static boolean isSecure(WifiConfiguration wifiConfiguration) {
        // WPA-PSK, WPA-EAP or 802.1X key management counts as secure; otherwise only a key in WEP
        // slot 0 does, so an open network with no WEP key returns false.
        if ((wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                || (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
                || (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))) {
            return true;
        } else {
            return wifiConfiguration.wepKeys[0] != null;
        }
    }

}
