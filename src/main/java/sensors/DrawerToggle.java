/*
 * Extends the drawer toggle so that opening and closing the drawer also drive the activity:
 * closing shows the fragment for the position chosen while the drawer was open, opening switches
 * the action bar to the logo, and both refresh the options menu.
 */
package sensors;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class DrawerToggle extends ActionBarDrawerToggle {
    final NavDrawerActivity activity;

    DrawerToggle(NavDrawerActivity navDrawerActivity, Activity drawerLayoutActivity,
                 DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
                 int closeDrawerContentDescRes) {
        super(drawerLayoutActivity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = navDrawerActivity;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        // The fragment change happens here rather than in the click listener, which only stores
        // the new position.
        activity.selectNavItem();
        activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (activity.drawerLayout.isDrawerOpen(activity.drawerView)) {
            activity.updateActionBar(true, null);
        }
        activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
    }
}
