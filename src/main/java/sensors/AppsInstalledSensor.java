/*
 * Builds an artifact that lists installed apps, with each app's label, flags, components,
 * permissions, signatures and version, plus the APK hash and size when they are computed. The list
 * lives in static fields shared by every instance in the process. A full scan rebuilds it when it
 * is absent or past the interval. Otherwise the package add, replace and remove actions queued in
 * ActionManager are applied to it one at a time. start wraps collect2, while buildSuperset and
 * computeApkInfo build each entry.
 */
package sensors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.belnovia.viaprotect.model.Artifact;
import com.belnovia.viaprotect.model.sensor.ApkInfo;
import com.belnovia.viaprotect.model.sensor.ApplicationInfoSuperset;
import com.belnovia.viaprotect.model.sensor.CompnentInfoSubset;
import com.belnovia.viaprotect.model.sensor.PermissionInfoSubset;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * This sensor takes inventory of the installed apps.
 */
public class AppsInstalledSensor extends BaseSensor {
	
	/**
	 * Bundle keys that the extras constructor reads into packageName and changeAction.
	 */
	public static String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
	public static String EXTRA_CHANGE_ACTION = "EXTRA_CHANGE_ACTION";
	public static String LISTENER_ENABLE = "listener-enable";
	
	private String packageName;
	private String changeAction;
	
	/**
	 * 7 × 24 × 3600 × 1000 = 604800000 ms; needsRescan compares both scan timestamps against it.
	 */
	private static final long FULL_SCAN_INTERVAL = 604800000L; // 7 days
	/**
	 * Set only during a full scan, and locked while the cache is rebuilt from it.
	 */
	private static List<ApplicationInfo> installedApps;
	/**
	 * Null until the first full scan, which the null forces. A full scan replaces it; otherwise it
	 * is edited in place under its own lock.
	 */
	private static List<ApplicationInfoSuperset> appInfoCache;
	/**
	 * Both timestamps are static, so they mark the last scan by any instance in the process.
	 */
	private static long lastFullScanTime;
	/**
	 * Stamped only by updateApkSizes.
	 */
	private static long lastApkSizeTime;

	public AppsInstalledSensor(Context context, String dataTypeOverride) {
		super(context,dataTypeOverride);
	}
	/**
	 * Extras are optional. With or without EXTRA_PACKAGE_NAME, collect2 runs a full or incremental
	 * scan and returns the app list.
	 */
	public AppsInstalledSensor(Context context, Bundle extras, String dataTypeOverride){
		this(context,dataTypeOverride);
		// With null extras, both packageName and changeAction stay null.
		if (extras != null) {
			this.packageName = extras.getString(AppsInstalledSensor.EXTRA_PACKAGE_NAME);
			this.changeAction = extras.getString(AppsInstalledSensor.EXTRA_CHANGE_ACTION);
		}
	}
	
	/**
	 * for returning the dataType name.
	 */
	@Override
	public String getName(){
		return "appsInstalled";
	}
	
	@Override
	public void start(){
		// Any Exception from collect2 is caught here and turned into an error artifact, including
		// checked ones that @SneakyThrows rethrows undeclared.
		try{
			artifact = collect2();
			if (artifact != null) {
				artifact.setTimestamp(System.currentTimeMillis());
			}
		}catch(Exception e){
			artifact = recordError(null, e.getMessage(), e);
		}
	}
	
	@Override
	@SneakyThrows
	public Artifact collect2() {
		Artifact data = new Artifact(getName());
		PackageManager pm = context.getPackageManager();
		//get the list of unprocessed intended actions
        List<ActionManager.IntentAction> pendingActions = new ArrayList<ActionManager.IntentAction>();
        // getPendingActions fills the list passed to it.
        ActionManager.getInstance(context).getPendingActions(pendingActions);
        
        Logger.warn("total actions:" + pendingActions.size());
        
        // Every fetched action is removed from ActionManager before either branch runs, so a full
        // scan consumes the actions without applying them; the fresh scan queries the current
        // package set instead.
        for (ActionManager.IntentAction action : pendingActions){
        	ActionManager.getInstance(context).removeAction(action.actionName,action.packageName);
    	}
		
        // either scan the whole list or apply the pending package changes to the cached one
	        if (needsRescan()) {
	        	Logger.warn("scanning whole app list");
	        	// scan all packages installed
	        	installedApps = ActionManager.getInstance(context).getInstalledApplications();
	        	// The fetched list and then the new cache are locked while every entry is built;
	        	// the incremental branch takes the same cache lock.
	        	synchronized (installedApps) {
		        	// Replacing the list means entries from an earlier scan never carry over. Null
		        	// results from buildSuperset are dropped.
		        	appInfoCache = new ArrayList<ApplicationInfoSuperset>(installedApps.size());
	        		synchronized (appInfoCache) {
			        	if (installedApps != null && !installedApps.isEmpty()) {
			        		for (ApplicationInfo installedAppInfo : installedApps) {
			        			ApplicationInfoSuperset appInfo = buildSuperset(installedAppInfo, pm);
			        			if (appInfo != null) {
			        				appInfoCache.add(appInfo);
			        			}
			        		}
			        		// When hashing is skipped, each entry keeps whatever apkInfo
			        		// buildSuperset left.
			        		if (!ByteCodec.shouldSkipApkHashing(context)) {
			        			updateApkSizes(appInfoCache);
			        		}
			        	}
	        		}
	        	}
	        	// Stamped only after the whole scan, so a throw inside the scan leaves the old
	        	// time in place.
	        	lastFullScanTime = System.currentTimeMillis();
	        } else {
	        	synchronized (appInfoCache) {
	        		for (ActionManager.IntentAction action : pendingActions){
	                	//check the action
	        			Logger.warn("action is:" + action.actionName + " " + action.packageName);
	                	// An added package and a replaced one are handled alike: the entry is
	                	// rebuilt and its hash and size are recomputed.
	                	if (action.actionName.equals("android.intent.action.PACKAGE_ADDED") || action.actionName.equals("android.intent.action.PACKAGE_REPLACED")){
	                		String pName = action.packageName;
	                		
		        			// A package already gone again is skipped; its PACKAGE_REMOVED action follows.
		        			ApplicationInfo installedAppInfo;
		        			try {
		        				installedAppInfo = pm.getApplicationInfo(pName, PackageManager.GET_META_DATA);
		        			} catch (PackageManager.NameNotFoundException e) {
		        				continue;
		        			}
		        			ApplicationInfoSuperset appInfo = buildSuperset(installedAppInfo, pm);
		        			// A null superset means buildSuperset hit a failure other than a
		        			// lookup miss; the old entry then stays in the cache unchanged.
		        			if (appInfo != null && installedAppInfo != null) {
		        				// only calculate sha and file size for this particular package
		        				appInfo.apkInfo = computeApkInfo(installedAppInfo.sourceDir, installedAppInfo.packageName);
		        				// remove the previous definition if exists
		        				removePackage(action.packageName);
		        				// add to list
		        				appInfoCache.add(appInfo);
		        			}
	                	} else if ("android.intent.action.PACKAGE_REMOVED".equals(action.actionName)) {
	               			// Removal drops every entry with that package name. Action names other
	               			// than these three are ignored.
	               			removePackage(action.packageName);
	                	}
	        		}
				}
	        }
	        // The whole cache goes into the artifact on every call, not only the entries that
	        // changed.
	        data.addArray(appInfoCache);
		return data;
	}
	/**
	 * Recomputes hash and size for every cached entry. A failure on one app is logged, that app's
	 * apkInfo is left as it was, and the loop moves on. lastApkSizeTime is stamped afterwards even
	 * when the list was empty or some entries failed.
	 */
	private void updateApkSizes(List<ApplicationInfoSuperset> appInfos) throws Throwable {
		if (appInfos != null && !appInfos.isEmpty()) {
			for (ApplicationInfoSuperset appInfo : appInfos) {
				if (appInfo != null) {
	    			try {
						appInfo.apkInfo = computeApkInfo(appInfo.sourceDir, 
								appInfo.packageName);
	    			} catch (Exception e) {
						Logger.error("Error getting the apk size from " + 
	    					appInfo.packageName, e);
					}
				}
			}
		}
		lastApkSizeTime = System.currentTimeMillis();
	}
	/**
	 * Example: with lastFullScanTime 1000 and the clock at 604801000, the difference equals the
	 * interval, and >= makes the rescan due.
	 */
	private boolean needsRescan() {
		return appInfoCache == null 
				|| System.currentTimeMillis() - lastFullScanTime >= FULL_SCAN_INTERVAL
				|| System.currentTimeMillis() - lastApkSizeTime >= FULL_SCAN_INTERVAL;
	}
	/**
	 * Walks from the end so that remove(i-1) shifts only elements already checked. With [a, b, a]
	 * and "a", index 2 and then index 0 go, leaving [b]. collect2 calls this while holding the
	 * cache lock.
	 */
	private void removePackage(String packageName) {
		if (appInfoCache != null) {
			for (int i = appInfoCache.size(); i > 0; i--) {
				ApplicationInfoSuperset info = appInfoCache.get(i-1);
				if (info.packageName.equals(packageName)) {
					appInfoCache.remove(i-1);
					Logger.warn("package removed "+packageName);
				}
			}
		}
	}
	/**
	 * Always returns an ApkInfo holding the path and package name. Only paths outside /mnt/asec/
	 * get calcSHAandFileSize run, timed and logged at verbose level.
	 */
	private ApkInfo computeApkInfo(String sourceDir, String packageName) throws Throwable {
		ApkInfo apkInfo = new ApkInfo(sourceDir, packageName);
    	if (!sourceDir.startsWith("/mnt/asec/")) {
    		Stopwatch stopwatch = new Stopwatch();
    		stopwatch.start();
    		apkInfo.calcSHAandFileSize();
    		Logger.verbose("calcSHAandFileSize duration (mm:ss:SSS):"
	    			+ Stopwatch.formatTime(stopwatch.stop()));
        }
    	return apkInfo;
	}
    
    /**
     * Plain ApplicationInfo fields are copied before the try. A NameNotFoundException below
     * therefore still returns an entry with those fields, the installer if it was fetched, and
     * nothing from PackageInfo. Any other Exception is logged and yields null, which both callers
     * skip. Errors from loadLabel or loadDescription propagate.
     */
    protected ApplicationInfoSuperset buildSuperset(ApplicationInfo appInfo, PackageManager pm) throws Throwable {
    	ApplicationInfoSuperset superset = new ApplicationInfoSuperset();
    	superset.label = ByteCodec.asString(appInfo.loadLabel(pm));
    	superset.className = appInfo.className;
    	superset.dataDir = appInfo.dataDir;
    	superset.descriptionRes = appInfo.descriptionRes;
    	superset.flags = appInfo.flags;
    	superset.manageSpaceActivityName = appInfo.manageSpaceActivityName;
    	superset.name = appInfo.name;
    	superset.packageName = appInfo.packageName;
    	superset.permission = appInfo.permission;
    	superset.processName = appInfo.processName;
    	superset.publicSourceDir = appInfo.publicSourceDir;
    	superset.sourceDir = appInfo.sourceDir;
    	superset.taskAffinity = appInfo.taskAffinity;
    	superset.uid = appInfo.uid;
    	superset.enabled = appInfo.enabled;
    	superset.description = ByteCodec.asString(appInfo.loadDescription(pm));
    	// Derived from the flag bit, so it matches the flags value copied just above.
    	superset.debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    	
    	try {
    		superset.installer = pm.getInstallerPackageName(appInfo.packageName);
			// The OR-ed flags fetch components, permissions and signatures in one lookup.
			PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES | 
					PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS | 
					PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_SIGNATURES);
	
			// Each of these four fields ends up null, not an empty list, when the package declares
			// none of that kind.
			superset.activities = toComponentInfos(packageInfo.activities);
			superset.receivers = toComponentInfos(packageInfo.receivers);
			superset.providers = toComponentInfos(packageInfo.providers);
			superset.services = toComponentInfos(packageInfo.services);
			superset.versionCode = packageInfo.versionCode;
    		superset.versionName = packageInfo.versionName;
			
			//extract APK signatures
			Signature[] tempSigs = packageInfo.signatures;
			// The list is created only when a signature exists, so apps without signatures keep
			// null. Strings follow array order.
			if (tempSigs != null) {
	    		for (Signature sig : tempSigs) {
	    			String sigString = ByteCodec.encode(sig.toByteArray());
	    			if (superset.signatures == null) {
	    				superset.signatures = new ArrayList<String>();
	    			}
	    			superset.signatures.add(sigString);
	    		}
			}	
			
			//extract all applications permissions
			String[] requestedPermissions = packageInfo.requestedPermissions;
			if (requestedPermissions != null) {
	    		superset.requestedPermissions = requestedPermissions;
			}
			
			//extract the permissions defined within APK
			PermissionInfo[] permissions = packageInfo.permissions;
			if (permissions != null) {
				// Permissions the APK defines are reduced to name, group and protectionLevel.
				List<PermissionInfoSubset> permSets = new ArrayList<PermissionInfoSubset>();
	    		for (PermissionInfo permission : permissions) {
	    			PermissionInfoSubset permInfoSet = new PermissionInfoSubset();
	    			permInfoSet.name = permission.name;
	    			permInfoSet.group = permission.group;
	    			permInfoSet.protectionLevel = permission.protectionLevel;
	    			permSets.add(permInfoSet);
	    		}
	    		superset.permissions = permSets;
			}
			
			// Set last, so an exception anywhere above leaves it unset.
			superset.exploitingFakeIdBug = ExploitDetector.isExploitingFakeIdBug(appInfo.sourceDir);
		} catch (PackageManager.NameNotFoundException nnfe) {
			//do nothing
		} catch (Exception e) {
			Logger.error("failed to get APK info", e);
			return null;
		}
    	return superset;
    }
    /**
     * Returns null for a null or zero-length array; otherwise returns one populated subset per
     * component, in array order.
     */
    private List<CompnentInfoSubset> toComponentInfos(ComponentInfo[] components) {
    	if (components != null && components.length > 0) {
    		List<CompnentInfoSubset> result = new ArrayList<CompnentInfoSubset>(components.length);
    		for (ComponentInfo cpi : components) {
    			CompnentInfoSubset cis = new CompnentInfoSubset();
    			cis.populate(cpi);
    			result.add(cis);
    		}
    		return result;
    	}
    	return null;
    }
}
