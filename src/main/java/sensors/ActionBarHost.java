/*
 * Gives every screen a lazily built ActionBarController over its window's platform action bar. The
 * three getters return the same cached object, so state set through one is seen through the
 * others.
 */
package sensors;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: a support FragmentActivity whose window has the platform action bar.
 * One bar object stands behind getActionBarController(), getSupportActionBar() and
 * getActionBarHelper().
 */
public class ActionBarHost extends FragmentActivity {
    private ActionBar actionBar;

    /** The name BaseActivity gives the bar: the same object as getActionBarController(). */
    public static class ActionBar extends ActionBarController {
        ActionBar(ActionBarHost host) {
            super(host);
        }
    }

    public ActionBar getSupportActionBar() {
        // Built on the first request; the controller reads the bar once, so that first call must
        // come after the window has its action bar.
        if (actionBar == null) {
            actionBar = new ActionBar(this);
        }
        return actionBar;
    }

    public ActionBarController getActionBarController() {
        return getSupportActionBar();
    }

    public ActionBarController getActionBarHelper() {
        return getSupportActionBar();
    }

    /** Requests a window feature; call it before the content view is set. */
    public boolean requestFeature(int featureId) {
        return getWindow().requestFeature(featureId);
    }
}
