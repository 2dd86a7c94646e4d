/*
 * When the fragment back stack changes, finds the nav entry that matches the name of the top entry
 * and stores its index in the activity's selectedPosition, so the drawer selection follows back
 * navigation. An empty stack or a name with no match leaves selectedPosition unchanged.
 */
package sensors;

import android.support.v4.app.FragmentManager;

/**
 * Keeps the selected nav position in sync with the fragment on top of the back stack
 */
class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    final NavDrawerActivity activity;

    BackStackListener(NavDrawerActivity navDrawerActivity) {
        this.activity = navDrawerActivity;
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            final String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            for (int i=0; i<activity.navClasses.length; i++) {
                // Back stack entries are named with the simple class name, while navClasses holds
                // full names, so a suffix match is used.
                if (activity.navClasses[i].endsWith(name)) {
                    activity.selectedPosition = i;
                    break;
                }
            }
        }
    }
}
