/*
 * Hosts a navigation drawer whose items come from parallel resource arrays of titles, fragment
 * class names and icon names, and swaps the fragment in the content frame to match the chosen
 * item. The index lives in selectedPosition, which the listener classes share: a drawer click
 * stores it, closing the drawer calls selectNavItem, which finds or creates the fragment and hands
 * it to showFragment to pop back to an existing back stack entry or push a new one, and back
 * navigation writes the index back through the back stack listener. onCreate also queues upload
 * work, registers a settings observer and may run a protection check.
 */
package sensors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.service.SettingsContentObserver;
import com.belnovia.viaprotect.service.UploadService;
import com.belnovia.viaprotect.service.wakeful.WakefulIntentService;

import java.lang.reflect.Method;

public class NavDrawerActivity extends BaseActivity {

    private ListView    navList;
    private String[]    navTitles = null;
    /**
     * Fully qualified fragment class names at the same indices as navTitles; each entry is also
     * the tag its fragment is added under, so lookups by tag find it again.
     */
    String[]            navClasses = null;
    /**
     * Index into navTitles and navClasses, written by the click and back stack listeners and
     * restored from saved state; it is used without a range check, so it must stay below the array
     * length.
     */
    int                 selectedPosition = 0;
    DrawerLayout        drawerLayout;
    View                drawerView;
    private SettingsContentObserver settingsObserver;

    /**
     * Built during field initialisation with this activity, but only registered with the fragment
     * manager in onCreate.
     */
    FragmentManager.OnBackStackChangedListener backStackListener = new BackStackListener(this);
    private ActionBarDrawerToggle drawerToggle;

    public NavDrawerActivity() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made at the end of onCreate so the observer stops receiving
        // settings changes once the activity is gone.
        getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_nav);

        Logger.debug("screen lock state: " + PrefsManager.getInstance().isScreenLockSecure());
        // Queues an upload through the wakeful service with the application context, then records
        // the current time as the last upload and clears the stored reports.
        Intent uploadIntent = UploadService.getStartingIntent(this, false);
        WakefulIntentService.sendWakefulWork(getApplicationContext(), uploadIntent);

        PrefsManager.getInstance().setUploadDataLastUploaded(System.currentTimeMillis());
        PrefsManager.getInstance().setReports(null);

        // source of the nav items
        navTitles = getResources().getStringArray(R.array.nav_menu_titles);
        // Must have the same length as nav_menu_titles, because both arrays are indexed with
        // selectedPosition.
        navClasses = getResources().getStringArray(R.array.nav_menu_classes);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.left_drawer);

        navList = (ListView) findViewById(R.id.nav_list);
        navList.setAdapter(new NavAdapter());
        navList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        navList.setOnItemClickListener(new DrawerItemClickListener(this));

        // capture DrawerLayout events to change action bar
        drawerToggle = new DrawerToggle(this, this, drawerLayout,
                R.drawable.icon_nav_menu, R.string.drawer_open, R.string.drawer_close);
        // Routes drawer open and close events to DrawerToggle, which performs the fragment switch
        // when the drawer closes.
        drawerLayout.setDrawerListener(drawerToggle);

        // The saved position is read before selectNavItem runs, so the recreated activity shows
        // the same item instead of index 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("STATE_SELECTION_KEY")) {
                selectedPosition = savedInstanceState.getInt("STATE_SELECTION_KEY");
            }
        }

        // Registered before the first transaction, so the entry pushed by selectNavItem is also
        // reported to the listener.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        selectNavItem();

        getActionBarController().setDisplayHomeAsUpEnabled(true);
        getActionBarController().setHomeButtonEnabled(true);

        // run the protection check when the upper bits of the version code are zero
        try {
            Context ctx = AppEnvironment.getInstance().getContext();
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            PackageInfo pi = null;
            int flags = 0;

            try {
                // getPackageInfo is looked up and invoked reflectively with no flags, and the
                // versionCode of the result decides whether the check below runs.
                Method Pmethod = Class.forName("android.content.pm.PackageManager")
                        .getMethod("getPackageInfo", String.class, int.class);
                pi = (PackageInfo) Pmethod.invoke(pm, pkg, flags);
            } catch (Throwable e) {
                // Method.invoke wraps an exception thrown by the target in an
                // InvocationTargetException, and rethrowing its cause lets a NameNotFoundException
                // reach the catch below.
                throw e.getCause();
            }
            // For example, a versionCode of 1200 shifted right by 16 gives 0, so the check runs,
            // while 65536 gives 1, so it is skipped.
            if ((pi.versionCode >>> 16) == 0) {
                runProtectionCheck();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // rethrow anything else unchecked
            throw sneakyThrow(t);
        }

        settingsObserver = new SettingsContentObserver(new Handler(), getApplicationContext());
        // Settings.Global exists from API 17, so older devices register on Settings.Secure
        // instead. With descendants included, a change to any setting under the table notifies the
        // observer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, settingsObserver);
        } else {
            getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, settingsObserver);
        }
    }

    /**
     * Updates the action bar with appropriate logo and title
     * @param updateToAppTitle when true the app logo is used otherwise the given title is shown
     */
    void updateActionBar(boolean updateToAppTitle, String title) {
        // When updateToAppTitle is set, only the logo is shown and the title is ignored, which is
        // why the drawer passes null; otherwise the logo is hidden and the given title is shown.
        ActionBarController bar = getActionBarController();
        if (updateToAppTitle) {
            bar.setDisplayUseLogoEnabled(true);
            bar.setLogo(R.drawable.action_bar_logo_mark);
            bar.setDisplayShowTitleEnabled(false);
        }
        else {
            bar.setTitle(title);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(AppEvents.NavSelectEvent event) {
        // refresh the first nav item's fragment when it is selected
        if (selectedPosition == 0) {
            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(navClasses[selectedPosition]);
            if (fragment != null) {
                // Detaching and reattaching the same fragment destroys and rebuilds its view,
                // which refreshes its content without creating a new instance.
                fragTransaction.detach(fragment);
                fragTransaction.attach(fragment);
                fragTransaction.commit();
            }
        }
    }

    final void selectNavItem() {
        // A title equal to the app name, ignoring case, means the item is shown with the logo
        // instead of a text title.
        boolean isAppName = navTitles[selectedPosition].equalsIgnoreCase(getString(R.string.app_name));
        updateActionBar(isAppName, navTitles[selectedPosition]);

        // Fragments are tagged with the full class name from navClasses, so one that is already in
        // the manager is reused instead of rebuilt.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(navClasses[selectedPosition]);
        if (fragment == null) {
            // Fragment.instantiate creates the class by name through its public no-argument
            // constructor; a retained instance survives configuration changes.
            fragment = Fragment.instantiate(this, navClasses[selectedPosition]);
            fragment.setRetainInstance(true);
        }
        showFragment(fragment);

        // set the title explicitly on the platform action bar as well
        if (!isAppName && fragment != null) {
            // Repeats the title settings directly on getActionBar(), in addition to those made
            // through the controller in updateActionBar.
            getActionBar().setTitle(navTitles[selectedPosition]);
            getActionBar().setDisplayUseLogoEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    private void showFragment(Fragment fragment) {
        // replace fragment w/ logic to look into backstack and pop out appropriately
        FragmentManager fm = getSupportFragmentManager();
        // Back stack entries are named with this simple class name, while the fragment tag is the
        // full name; BackStackListener connects the two with a suffix match.
        final String tag = fragment.getClass().getSimpleName();

        boolean isPopped = false;
        int entryCount = fm.getBackStackEntryCount();
        int foundIndex = 0;
        String entryStr;
        // Scans from the bottom of the stack, so the oldest entry with this name is the one found.
        for (int i=0; i<entryCount; i++) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            entryStr = entry.getName();
            if (entryStr.equals(tag)) {
                isPopped = true;
                foundIndex = i;
                break;
            }
        }
        if (isPopped) {
            // pop off the stack the fragments above the found entry
            for (int i=entryCount; i > foundIndex + 1; i--) {
                fm.popBackStackImmediate();
            }
        }
        else { // add to backstack if not in there
            // replace removes whatever is in content_frame and adds this fragment, and the
            // transaction is recorded so that back undoes it.
            fm.beginTransaction()
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .replace(R.id.content_frame, fragment, navClasses[selectedPosition])
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press without touching the back stack.
        if (drawerLayout.isDrawerOpen(drawerView)) {  // first handle sliding menu
            drawerLayout.closeDrawer(drawerView);
            return;
        }

        else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            // With one entry or none left, the activity is finished, and super.onBackPressed still
            // runs afterwards.
            finish();
        }

        super.onBackPressed();
    }

    /**
     * Anything the checker throws propagates into onCreate, which rethrows it unchecked.
     */
    private void runProtectionCheck() throws Throwable {
        ProtectionChecker checker = new ProtectionChecker(this);
        checker.setCheckType(1);
        checker.run();
    }

    /**
     * Saves the selected nav position
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("STATE_SELECTION_KEY", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so it only refreshes the stored index; the fragment shown was
        // already picked in onCreate.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("STATE_SELECTION_KEY"))
                selectedPosition = savedInstanceState.getInt("STATE_SELECTION_KEY");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* If the nav drawer is open, hide action items related to the content view */
        if (drawerLayout != null && drawerView != null) {
            // Every item is hidden while the drawer is open and shown again once it closes;
            // DrawerToggle invalidates the menu on both events to trigger this method.
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawerView);
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(!drawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button by opening or closing the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Nav Item Adapter
    public class NavAdapter extends BaseAdapter {
        private String[] titles;
        /**
         * Drawable resource names, indexed in step with titles.
         */
        private String[] icons;
        private LayoutInflater inflater;

        public NavAdapter() {
            titles = getResources().getStringArray(R.array.nav_menu_titles);
            icons = getResources().getStringArray(R.array.nav_menu_icons);
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @SuppressWarnings("UnusedDeclaration")
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and filled with the title and icon at the same
            // position.
            View row = inflater.inflate(R.layout.element_nav_menu, null);
            TextView textView = (TextView)row.findViewById(R.id.nav_menu_item_title);
            textView.setText(titles[position]);
            ImageView icon = (ImageView)row.findViewById(R.id.menu_item_icon);
            icon.setImageDrawable(loadIcon(icons[position]));

            return row;
        }

        public Drawable loadIcon(String iconName) {
            // getIdentifier returns 0 when this package has no drawable with that name; the method
            // then returns null and the row shows no icon.
            int resourceId = getResources().getIdentifier(iconName, "drawable", getPackageName());
            return resourceId == 0 ? null : getResources().getDrawable(resourceId);
        }
    }
}
