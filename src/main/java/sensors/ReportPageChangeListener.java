/*
 * Keeps the action bar tabs in step with the pager: when a page is selected by swiping, the tab at
 * the same position is selected. Scroll progress and scroll state are ignored.
 */
package sensors;

import android.support.v4.view.ViewPager;

class ReportPageChangeListener implements ViewPager.OnPageChangeListener {
    final ReportPagerActivity activity;
    final ActionBarController actionBar;

    ReportPageChangeListener(ReportPagerActivity reportPagerActivity, ActionBarController actionBarController) {
        activity = reportPagerActivity;
        actionBar = actionBarController;
    }

    @Override
    public void onPageSelected(int position) {
        actionBar.selectTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
