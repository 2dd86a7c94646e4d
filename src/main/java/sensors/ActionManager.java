/*
 * Collects package actions (an action name with a package name) in a process-wide list, which a
 * consumer copies and then clears one applied action at a time. All list access is synchronized on
 * the singleton, so a receiver and the sensor can call from different threads.
 */
package sensors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Package changes recorded by PackageChangeReceiver until AppsInstalledSensor applies them to its
 * cached app list. Kept in memory like that cache: after a restart the sensor scans everything.
 */
public class ActionManager {
	private static ActionManager instance;
	private final Context context;
	private final List<IntentAction> pending = new ArrayList<IntentAction>();

	private ActionManager(Context context) {
		// The application context is held, so the singleton never keeps an Activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized ActionManager getInstance(Context context) {
		if (instance == null) {
			instance = new ActionManager(context);
		}
		return instance;
	}

	public synchronized void addAction(String actionName, String packageName) {
		pending.add(new IntentAction(actionName, packageName));
	}

	/**
	 * Copies the recorded actions, oldest first, into the given list.
	 */
	public synchronized void getPendingActions(List<IntentAction> actions) {
		// Copies without clearing; the caller removes each applied action with removeAction, so
		// actions recorded in the meantime stay queued.
		actions.addAll(pending);
	}

	public synchronized void removeAction(String actionName, String packageName) {
		for (int i = 0; i < pending.size(); i++) {
			IntentAction action = pending.get(i);
			// Removes only the first match, so an action recorded twice needs two calls.
			if (action.actionName.equals(actionName) && action.packageName.equals(packageName)) {
				pending.remove(i);
				return;
			}
		}
	}

	public List<ApplicationInfo> getInstalledApplications() {
		return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	}

	public static class IntentAction {
		public final String actionName;
		public final String packageName;

		public IntentAction(String actionName, String packageName) {
			this.actionName = actionName;
			this.packageName = packageName;
		}
	}
}
