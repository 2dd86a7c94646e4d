/*
 * Local event sensor fixed to the insecureWifi type, so its extras become WifiConfigurationSubset
 * data.
 */
package sensors;

import android.content.Context;
import android.os.Bundle;

public class InsecureWifiSensor extends LocalEventSensor {
	public InsecureWifiSensor(Context c, Bundle extras, String artifactName) {
		super(c, "insecureWifi", extras, artifactName);
	}
}
