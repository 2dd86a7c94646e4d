/*
 * Turns an event's extras Bundle into an artifact. The extras are copied into a JSONObject, then
 * parsed into a subset class chosen by the event type and stored as data, together with the
 * secfeed and notify flags.
 */
package sensors;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belnovia.viaprotect.model.Artifact;
import com.belnovia.viaprotect.model.sensor.DeviceAdminSubset;
import com.belnovia.viaprotect.model.sensor.WifiConfigurationSubset;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class LocalEventSensor extends BaseSensor {
	private String eventName = "localEvent";
	private Bundle extras;
	private String eventType;
	
	public LocalEventSensor(Context c, String eventType, Bundle extras, String artifactName) {
		super(c, artifactName);
		artifact = new Artifact(getName());
		this.extras = extras;
		this.eventType = eventType;
	}
	
	@Override
	public Artifact collect() {
		// Set only when the extras have a "status" equal to "secure"; the stored secfeed is its
		// negation, so "secure" gives false and any other or missing status gives true.
		boolean secfeed = false;
		if (extras != null && !extras.isEmpty()) {
			JSONObject json = new JSONObject();
			Iterator<String> it = extras.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// A key that JSONObject.put rejects is left out, and the loop goes on with the
				// next key.
				try {
					Object value = extras.get(key);
					json.put(key, value);
					if (key.equals("status")) {
						if (value.equals("secure")) {
							secfeed = true;
						}
					}
				} catch (JSONException e) {
				}
			}
			
			if (!TextUtils.isEmpty(eventType)) {
				artifact.addProperty("type", eventType);
			}
			
			if (json != null) {
				JsonParser parser = AppEnvironment.getInstance().getJsonParser();
				// Only insecureWifi and passcode, compared case-insensitively, add a data
				// property; other types get just type and the flags.
				if (eventType.equalsIgnoreCase("insecureWifi")) {
					WifiConfigurationSubset wc = parser.fromJson(json.toString(), WifiConfigurationSubset.class);
					artifact.addProperty("data", wc);
				} else if (eventType.equalsIgnoreCase("passcode")) {
					DeviceAdminSubset das = parser.fromJson(json.toString(), DeviceAdminSubset.class);
					artifact.addProperty("data", das);
				}
			}
			
			artifact.addProperty("secfeed", !secfeed);
			artifact.addProperty("notify", false);
		}
		
		return artifact;
	}

	@Override
	public String getName() {
		if (TextUtils.isEmpty(eventName)) {
			return "event";
		}
		return eventName;
	}
}
