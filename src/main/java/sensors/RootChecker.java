/*
 * Independent root indicators, each a boolean method the caller combines: package lookups for the
 * apps in ROOT_MANAGEMENT_APPS and DANGEROUS_APPS, a file search for a named binary across PATH
 * and fixed directories, system property values, read-write system mounts and test-key build tags.
 * The arrays, map and list are package-visible static data read by those methods; only the package
 * lookups use the Context.
 */
package sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root checks on this device (GettingStartedActivity): installed packages, the binaries on the
 * PATH and the usual su locations, system properties, the mount table and the build tags.
 */
public class RootChecker {

    /**
     * Matched by exact package name through anyInstalled; a single installed entry is enough.
     */
    static final String[] ROOT_MANAGEMENT_APPS = {
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk" };

    static final String[] DANGEROUS_APPS = {
            "com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license", "com.dimonvideo.luckypatcher",
            "com.chelpus.lackypatch", "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro",
            "com.android.vending.billing.InAppBillingService.COIN", "com.chelpus.luckypatcher" };

    /**
     * Each entry ends with a slash because hasBinary appends the binary name directly.
     */
    static final String[] SU_PATHS = {
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/",
            "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/",
            "/system/xbin/", "/cache/", "/data/", "/dev/" };

    /** Property values that mark a debuggable or insecure build. */
    static final Map<String, String> DANGEROUS_PROPS = new HashMap<String, String>();
    static {
        // Compared as exact strings with getProp's result; a property that cannot be read yields
        // null and never matches.
        DANGEROUS_PROPS.put("ro.debuggable", "1");
        DANGEROUS_PROPS.put("ro.secure", "0");
    }

    /** Mount points that are read-only on a stock device. */
    static final List<String> SYSTEM_MOUNTS = Arrays.asList("/system", "/system/bin", "/system/sbin",
            "/system/xbin", "/vendor/bin", "/sbin", "/etc");

    private final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    public boolean checkRootManagementApps() {
        return anyInstalled(ROOT_MANAGEMENT_APPS);
    }

    public boolean checkPotentiallyDangerousApps() {
        return anyInstalled(DANGEROUS_APPS);
    }

    /** True when a file of this name is in a PATH directory or one of the usual su locations. */
    public boolean hasBinary(String name) {
        // LinkedHashSet keeps the fixed directories first and drops repeats. Example: PATH
        // "/system/bin::/vendor/bin" adds only "/vendor/bin/", since "/system/bin" normalizes to
        // an existing entry and the empty segment is skipped.
        Set<String> dirs = new LinkedHashSet<String>(Arrays.asList(SU_PATHS));
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(":")) {
                if (dir.length() > 0) {
                    dirs.add(dir.endsWith("/") ? dir : dir + "/");
                }
            }
        }
        for (String dir : dirs) {
            // Only existence is tested, not whether the file is executable.
            if (new File(dir + name).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDangerousProps() {
        for (Map.Entry<String, String> prop : DANGEROUS_PROPS.entrySet()) {
            if (prop.getValue().equals(getProp(prop.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /** True when one of the system mount points is mounted read-write (/proc/mounts). */
    public boolean hasRwSystem() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // device mountpoint type options dump pass
                String[] fields = line.split(" ");
                if (fields.length >= 4 && SYSTEM_MOUNTS.contains(fields[1])
                        && Arrays.asList(fields[3].split(",")).contains("rw")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An unreadable mount table counts as having no read-write system mount.
            Logger.error("Cannot read /proc/mounts: " + e.getMessage(), e);
        }
        return false;
    }

    public boolean hasTestKeys() {
        // Build.TAGS holds comma-separated tags such as "release-keys"; any occurrence of
        // "test-keys" counts.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private boolean anyInstalled(String[] packages) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : packages) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means it is present; the loop stops at the first hit.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /**
     * A system property as the getprop tool reports it; where that tool cannot run, from
     * android.os.SystemProperties. Null when neither knows it.
     */
    static String getProp(String key) {
        Process process = null;
        try {
            // The key is passed as a separate argument to the getprop tool, so no shell parses it.
            process = Runtime.getRuntime().exec(new String[] { "getprop", key });
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String value = reader.readLine();
                // Only the first output line is read; the blank line getprop prints for an unset
                // key becomes null. Example: output "1\n" yields "1".
                return value == null || value.trim().length() == 0 ? null : value.trim();
            }
        } catch (IOException e) {
            // Only a failure to start or read the process leads here; the reflective call uses
            // SystemProperties.get(String), and any reflection error becomes null.
            try {
                String value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                        .invoke(null, key);
                return value == null || value.length() == 0 ? null : value;
            } catch (Exception unavailable) {
                return null;
            }
        } finally {
            if (process != null) {
                // destroy ends the process whether or not its output was fully read.
                process.destroy();
            }
        }
    }
}
