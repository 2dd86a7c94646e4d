/*
 * Reports that the device has started, first switching the OnDeviceStartedReceiver component on or
 * off if the extras ask for it. The Bundle constructor turns the request into two flags. collect()
 * applies the flags, then adds "started" and the app's versionName to a single artifact and
 * returns it.
 */
package sensors;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.belnovia.viaprotect.model.Artifact;
import com.belnovia.viaprotect.receiver.OnDeviceStartedReceiver;

import java.lang.reflect.Method;

public class DeviceStartedSensor extends BaseSensor {
	/**
	 * Only the Bundle constructor sets these, and it sets at most one; with both false collect()
	 * leaves the receiver as it is.
	 */
	private boolean enableListener = false;
	private boolean disableListener = false;
	private Artifact startedArtifact;
	
	public DeviceStartedSensor(Context c, String artifactName) {
		super(c, artifactName);
		startedArtifact = new Artifact(getName());
	}
	
	public DeviceStartedSensor(Context c, Bundle extras, String artifactName) {
		this(c, artifactName);
		
		if (extras != null) {
			// Boolean.valueOf is true only for "true" in any case, so "TRUE" enables, any other
			// non-empty value such as "no" disables, and a missing or empty value does neither.
			String param = extras.getString("listener-enable");
			if (!TextUtils.isEmpty(param)) {
				if (Boolean.valueOf(param)) {
					enableListener = true;
				} else {
					disableListener = true;
				}
			}
		}
	}
	
	@Override
	public String getName() {
		return "deviceStarted";
	}

	@Override
	public Artifact collect() {
		if (enableListener) {
			ComponentToggle.enable(context, OnDeviceStartedReceiver.class);
		}
		
		if (disableListener) {
			ComponentToggle.disable(context, OnDeviceStartedReceiver.class);
		}
		
		startedArtifact.addProperty("started", "true");
		
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		int flags = 0;
		PackageInfo packageInfo;
		
		try {
			// Reflective lookup of the app's own PackageInfo; a failure is unwrapped to its cause
			// and thrown unchecked, so collect() then returns no artifact.
			Method getPackageInfo = Class.forName(
					"android.content.pm.PackageManager").getMethod(
					"getPackageInfo", String.class, int.class);
			packageInfo = (PackageInfo) getPackageInfo.invoke(
					packageManager, packageName, flags);
		} catch (Throwable t) {
			throw rethrow(t.getCause());
		}
		
		startedArtifact.addProperty("app-version", packageInfo.versionName);
		
		return startedArtifact;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
