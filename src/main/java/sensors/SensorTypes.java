/*
 * Fixed, read-only list of the six sensor ids. Callers iterate it in this order, and any attempt
 * to change it throws UnsupportedOperationException.
 */
package sensors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sensor ids SensorDataCollectionService can collect.
 */
public final class SensorTypes {
	public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
			"appsInstalled", "deviceInfo", "deviceStarted", "netstat", "insecureWifi", "passcode"));

	private SensorTypes() {
	}
}
