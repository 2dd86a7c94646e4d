/*
 * Chained setters gather the SSID and BSSID of one trusted Wi-Fi row. getValues returns the
 * builder's own ContentValues, not a copy.
 */
package sensors;

import android.content.ContentValues;

public class WifiHotspotValuesBuilder {
    private final ContentValues values = new ContentValues();

    public WifiHotspotValuesBuilder setSsid(String ssid) {
        values.put(WifiHotspotContract.SSID, ssid);
        return this;
    }

    public WifiHotspotValuesBuilder setBssid(String bssid) {
        values.put(WifiHotspotContract.BSSID, bssid);
        return this;
    }

    public ContentValues getValues() {
        return values;
    }
}
