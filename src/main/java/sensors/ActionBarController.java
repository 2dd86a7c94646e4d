/*
 * Adapts the platform ActionBar to the names the app's screens use; several pairs of methods reach
 * the same bar call. Tab events from the platform bar are routed through the inner Tab, which
 * swaps the platform FragmentTransaction for a support one so listeners can work with support
 * fragments. The bar is fetched once at construction, so the host's window must already have its
 * action bar when the controller is first built.
 */
package sensors;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;

/**
 * The action bar of an ActionBarHost: the platform bar of its window (a Holo theme with an action
 * bar), under the names the screens and fragments call. Tab listeners get a transaction of the
 * host's support FragmentManager, committed after the listener returns if it holds anything.
 */
public class ActionBarController {
    private final ActionBarHost host;
    private final ActionBar bar;

    ActionBarController(ActionBarHost host) {
        this.host = host;
        // Read once; every method dereferences bar, so a window without an action bar makes them
        // throw NullPointerException.
        this.bar = host.getActionBar();
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * setHomeEnabled, setShowHome and setShowTitle likewise only forward to the matching display
     * method.
     */
    public void setHomeAsUpEnabled(boolean enabled) {
        setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setHomeEnabled(boolean enabled) {
        setHomeButtonEnabled(enabled);
    }

    public void setHomeAsUpIndicator(int resId) {
        bar.setHomeAsUpIndicator(resId);
    }

    public void setDisplayShowHomeEnabled(boolean show) {
        bar.setDisplayShowHomeEnabled(show);
    }

    public void setShowHome(boolean show) {
        setDisplayShowHomeEnabled(show);
    }

    public void setDisplayShowTitleEnabled(boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    public void setShowTitle(boolean show) {
        setDisplayShowTitleEnabled(show);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setLogo(int resId) {
        bar.setLogo(resId);
    }

    public void setLogo(Drawable logo) {
        bar.setLogo(logo);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public CharSequence getTitle() {
        return bar.getTitle();
    }

    public void hide() {
        bar.hide();
    }

    /**
     * Tabs appear only in ActionBar.NAVIGATION_MODE_TABS; the platform tab API is deprecated,
     * hence the suppressions.
     */
    @SuppressWarnings("deprecation")
    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    @SuppressWarnings("deprecation")
    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    @SuppressWarnings("deprecation")
    public void addTab(Tab tab) {
        // Set the tab's listener before adding it: the platform selects the first added tab at
        // once, and onTabSelected dereferences listener.
        bar.addTab(tab.tab);
    }

    /** Selects the tab at position, as a page change of the pager does. */
    @SuppressWarnings("deprecation")
    public void selectTab(int position) {
        // The platform then calls the tab callbacks, which run the app listener with a support
        // transaction.
        bar.setSelectedNavigationItem(position);
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction);

        void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction);

        void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction);
    }

    @SuppressWarnings("deprecation")
    public class Tab implements ActionBar.TabListener {
        final ActionBar.Tab tab;
        private TabListener listener;

        Tab(ActionBar.Tab tab) {
            this.tab = tab;
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        /**
         * The platform tab is given this wrapper, not the app listener, so every event passes
         * through begin and end.
         */
        public Tab setTabListener(TabListener tabListener) {
            listener = tabListener;
            tab.setTabListener(this);
            return this;
        }

        public int getPosition() {
            return tab.getPosition();
        }

        @Override
        public void onTabSelected(ActionBar.Tab t, android.app.FragmentTransaction unused) {
            FragmentTransaction ft = begin();
            listener.onTabSelected(this, ft);
            end(ft);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab t, android.app.FragmentTransaction unused) {
            FragmentTransaction ft = begin();
            listener.onTabUnselected(this, ft);
            end(ft);
        }

        @Override
        public void onTabReselected(ActionBar.Tab t, android.app.FragmentTransaction unused) {
            FragmentTransaction ft = begin();
            listener.onTabReselected(this, ft);
            end(ft);
        }

        private FragmentTransaction begin() {
            // Each callback gets a new transaction from the host's support FragmentManager.
            // Because of disallowAddToBackStack, calling addToBackStack on it throws
            // IllegalStateException, so tab switches leave no back-stack entries.
            return host.getSupportFragmentManager().beginTransaction().disallowAddToBackStack();
        }

        private void end(FragmentTransaction ft) {
            // Committed only when the listener added operations. commit schedules the change, so
            // it applies after the callback returns.
            if (!ft.isEmpty()) {
                ft.commit();
            }
        }
    }
}
