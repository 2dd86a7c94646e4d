/*
 * Builds one "deviceInfo" artifact describing the device. It holds build constants, the app's own
 * version, system feature names, storage encryption, hardware keychain support, unknown-sources
 * and ADB settings, time zone, kernel version, keyguard state and a stored PRNG message. collect()
 * fills the artifact created in the constructor and reuses that object on each call. Reads that
 * need a newer SDK level are skipped on older devices. An Exception part way through is recorded
 * on the artifact, which is still returned with whatever was added before the failure.
 */
package sensors;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyChain;
import android.text.TextUtils;

import com.belnovia.viaprotect.model.Artifact;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Uses android.os.Build to pull device information
 */
public class DeviceInfoSensor extends BaseSensor {
	private Artifact deviceArtifact;
	
	public DeviceInfoSensor(Context c, String artifactName) {
		super(c, artifactName);
		deviceArtifact = new Artifact(getName());
	}

	@Override
	public String getName() {
		return "deviceInfo";
	}
	
	/**
	 * Two nested try blocks: the inner one catches Exception and records it on the artifact, and
	 * the outer one passes any other Throwable (such as an Error unwrapped from a reflective call)
	 * on unchecked through rethrow, since collect() declares no checked exceptions.
	 */
	@SuppressLint("NewApi")
	@Override
	public Artifact collect() {
		try {
			try {
				deviceArtifact.addProperty("agent-version", getAgentVersion());
				deviceArtifact.addProperty("version-release", Build.VERSION.RELEASE);
				deviceArtifact.addProperty("version-sdk", Build.VERSION.SDK_INT);
				deviceArtifact.addProperty("version-incremental", Build.VERSION.INCREMENTAL);
				deviceArtifact.addProperty("board", Build.BOARD);
				deviceArtifact.addProperty("brand", Build.BRAND);
				deviceArtifact.addProperty("device", Build.DEVICE);
				deviceArtifact.addProperty("display", Build.DISPLAY);
				deviceArtifact.addProperty("fingerprint", Build.FINGERPRINT);
				deviceArtifact.addProperty("host", Build.HOST);
				deviceArtifact.addProperty("id", Build.ID);
				deviceArtifact.addProperty("manufacturer", Build.MANUFACTURER);
				deviceArtifact.addProperty("model", Build.MODEL);
				deviceArtifact.addProperty("product", Build.PRODUCT);
				deviceArtifact.addProperty("tags", Build.TAGS);
				deviceArtifact.addProperty("time", Build.TIME);
				deviceArtifact.addProperty("type", Build.TYPE);
				deviceArtifact.addProperty("user", Build.USER);
				
				PackageManager pm = context.getPackageManager();
				FeatureInfo[] featureInfos = null;
				try {
					// getSystemAvailableFeatures is called reflectively, so a failure inside it
					// arrives wrapped; the catch throws the cause, which the inner catch of
					// collect() records if it is an Exception.
					Method systemFeaturesGetter = Class.forName(
							"android.content.pm.PackageManager").getMethod(
							"getSystemAvailableFeatures");
					featureInfos = (FeatureInfo[]) systemFeaturesGetter
							.invoke(pm);
				} catch (Throwable thrown) {
					throw thrown.getCause();
				}
				// Only the feature names are kept; a null result leaves the features property out.
				if (featureInfos != null) {
					List<String> featureInfoNames = new ArrayList<String>(
							featureInfos.length);
					for (FeatureInfo fi : featureInfos) {
						featureInfoNames.add(fi.name);
					}
					deviceArtifact.addProperty("features", featureInfoNames);
				}
				
				//DPM
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				// Storage encryption needs HONEYCOMB or later; the int code is stored as its
				// constant name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					int encryptionStatus = devicePolicyManager.getStorageEncryptionStatus();
					String encryptName = getEncryptionStatusName(encryptionStatus);
					deviceArtifact.addProperty("device-encryption-status", encryptName);
				}
				//Check if secure keychain exists
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// True when the KeyChain binds RSA private keys to the device.
					boolean hasSecureKeyChain = KeyChain.isBoundKeyAlgorithm("RSA");
					deviceArtifact.addProperty("hardware-backend-keychain-rsa", hasSecureKeyChain);
				}
				
				//Check for non market apps (unknown sources)
				try {
					ContentResolver cr = context.getContentResolver();
				    boolean nonMarketApps = false;
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				    	nonMarketApps = Settings.Global.getInt(cr, Settings.Global.INSTALL_NON_MARKET_APPS) == 1;
				    } else {
				    	nonMarketApps = Settings.Secure.getInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
				    }
				    deviceArtifact.addProperty("unknown-sources", nonMarketApps);
				} catch (Exception e) {
					Logger.debug("error getting unknown-sources from device, ignoring error: "+e.getMessage());
				}
				
				// Unlike unknown-sources, this read passes a default of 0, so a missing setting
				// gives adbd-debuggable false rather than an exception.
				int adb = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					adb = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
				} else {
					adb = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0); 
				}
				deviceArtifact.addProperty("adbd-debuggable", adb == 1);
				deviceArtifact.addProperty("sys-time", System.currentTimeMillis());
				
				//time zone
				deviceArtifact.addProperty("time-zone", TimeZone.getDefault().getID());
				
				//kernel version
				deviceArtifact.addProperty("kernel-version", getKernelVersion());
				
				//keyguard options:
				KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				// The keyguard locked and secure flags are omitted below JELLY_BEAN.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					deviceArtifact.addProperty("keyguard-locked", keyguardManager.isKeyguardLocked());
					deviceArtifact.addProperty("keyguard-secure", keyguardManager.isKeyguardSecure());
				}
				
				String msg = PrefsManager.getInstance().getString("PREF_PRNG_FIXES_FAILED_MSG", null);
				if (!TextUtils.isEmpty(msg)) {
					deviceArtifact.addProperty("prng-fix-failed-msg", msg);
				}
			} catch (Exception e) {
				Logger.error("error getting device info", e);
				recordError(deviceArtifact, e.getMessage(), e);
			}
			// Reached both on success and after a recorded Exception, so an Exception still yields
			// the partly filled artifact.
			return deviceArtifact;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Any code other than the first three cases, not only ENCRYPTION_STATUS_UNSUPPORTED, returns
	 * the unsupported name.
	 */
	String getEncryptionStatusName(int encryptionStatus) {
		switch (encryptionStatus) {
		case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
			return "ENCRYPTION_STATUS_INACTIVE";
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
			return "ENCRYPTION_STATUS_ACTIVATING";
		case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
			return "ENCRYPTION_STATUS_ACTIVE";
		case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
		default:
			return "ENCRYPTION_STATUS_UNSUPPORTED";
		}
	}
	
	/**
	 * Returns versionName and versionCode as name[code], e.g. "2.1[21]". A NameNotFoundException
	 * unwrapped from the reflective call is logged and leaves the initial values, giving
	 * "null[-1]"; any other cause propagates to collect().
	 */
	private String getAgentVersion() throws Throwable {
		String version = null;
		int versionCode = -1;
		
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			int flags = 0;
			PackageInfo packageInfo;
			
			try {
				Method getPackageInfo = Class.forName(
						"android.content.pm.PackageManager").getMethod(
						"getPackageInfo", String.class, int.class);
				packageInfo = (PackageInfo) getPackageInfo.invoke(
						packageManager, packageName, flags);
			} catch (Throwable t) {
				throw t.getCause();
			}
			version = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.warn("Could not get app version info device sensor", e);
		}
		
		return version+"["+versionCode+"]";
	}
	
	/**
	 * Reformats the first line of /proc/version into three lines: kernel release, then user@host
	 * plus build token, then the rest. A mismatch or IOException gives "Unavailable".
	 */
	private String getKernelVersion() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			String fullLine;
			try {
				fullLine = reader.readLine();
			} finally {
				reader.close();
			}
			
			// Group 1 is the release after the first two words, group 2 the user with an optional
			// @host cut at its first dot, group 3 the token after the compiler parenthesis, which
			// may hold one nested pair, and group 4 the rest after an optional PREEMPT.
			Pattern p = Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)");
			// /proc/version looks like:
			// Linux version 2.6.32.9-g103d848 (user@host) (gcc version
			// 4.2.1 compatible Google, devtools-4.2.1-5273 )
			Matcher m = p.matcher(fullLine);

			if (!m.matches()) {
				Logger.error("Regex did not match on /proc/version: "
						+ fullLine);
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				Logger.error("Regex match on /proc/version only returned "
						+ m.groupCount() + " groups");
				return "Unavailable";
			} else {

				return (new StringBuilder(m.group(1)).append("\n")
						.append(m.group(2)).append(" ").append(m.group(3))
						.append("\n").append(m.group(4)).toString());

			}
		} catch (IOException e) {
			Logger.error("IO Exception when getting kernel version for Device Info screen",
					e);
			return "Unavailable";
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
		// RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
		// that path end.
		throw (T) thrown;
	}
}
