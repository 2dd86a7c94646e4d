/*
 * Moves the pager to the tab the user selects and submits a page view event for it, keeping the
 * chosen position in selectedPosition. Unselect and reselect events are ignored.
 */
package sensors;

import android.support.v4.app.FragmentTransaction;

class ReportTabListener implements ActionBarController.TabListener {
    final ReportPagerActivity activity;
    int selectedPosition;

    ReportTabListener(ReportPagerActivity reportPagerActivity) {
        activity = reportPagerActivity;
    }

    @Override
    public void onTabUnselected(ActionBarController.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBarController.Tab tab, FragmentTransaction fragmentTransaction) {
        selectedPosition = tab.getPosition();
        activity.trackPageView(selectedPosition);
        // Setting the pager item also fires ReportPageChangeListener, which selects this same tab.
        activity.reportPager.setCurrentItem(selectedPosition);
    }

    @Override
    public void onTabReselected(ActionBarController.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
