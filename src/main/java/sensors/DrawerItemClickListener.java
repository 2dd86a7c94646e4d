package sensors;

import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final NavDrawerActivity activity;

    DrawerItemClickListener(NavDrawerActivity navDrawerActivity) {
        this.activity = navDrawerActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // update which fragment will be shown in ui
        activity.selectedPosition = position;
        // close drawer menu
        activity.drawerLayout.closeDrawer(activity.drawerView);
    }
}
