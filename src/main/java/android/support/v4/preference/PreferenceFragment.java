/*
 * Shows a preference screen inside a support-library fragment by driving a PreferenceManager whose
 * needed members are not public. onCreate builds the manager through its declared constructor,
 * onCreateView supplies a bare ListView, and bindPreferences attaches the screen once both the
 * screen and the list exist. Every other manager operation goes through the call helper, which
 * invokes a declared method by name and parameter types on the one shared manager. onCreate must
 * run before any lifecycle forwarding, addPreferencesFromResource or findPreference, because they
 * all use the manager it creates.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows a preference screen inflated from XML in a ListView,
 * like the platform PreferenceFragment. The PreferenceManager members it needs are hidden API,
 * so they are reached by reflection.
 */
public abstract class PreferenceFragment extends Fragment {

    /** First request code the PreferenceManager hands to preferences that start activities. */
    private static final int FIRST_REQUEST_CODE = 100;

    /**
     * Created once in onCreate and shared by every reflective call; null before that.
     */
    private PreferenceManager preferenceManager;
    /**
     * Non-null only between onCreateView and onDestroyView, which is what bindPreferences checks
     * before binding.
     */
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // Any reflection failure, such as a missing constructor or denied access, is rethrown
            // unchecked, so the fragment fails during creation instead of on a later call.
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, so no layout resource is involved and the inflater and
        // container are not used.
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds a screen that was added before the view existed, for example by
        // addPreferencesFromResource in a subclass's onCreate; with no screen yet, bindPreferences
        // does nothing.
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The empty type array selects the no-argument overload.
        call("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        // Cleared so a bindPreferences call after the view is gone skips binding instead of using
        // a detached list.
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        call("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameter types must match the declared signature exactly, or getDeclaredMethod
        // fails and call rethrows it as a RuntimeException.
        call("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    public PreferenceScreen getPreferenceScreen() {
        // Returns null until a screen has been set, and call returns whatever the manager method
        // returns.
        return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Inflates the XML into the current screen (a new one if there is none) and shows it.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Repeated calls pass the existing screen back in, so each resource's preferences are
        // added to the same screen rather than replacing it.
        PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        call("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        // Before onCreateView the list is null, so binding is deferred to onViewCreated.
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        // Uses the public manager method directly, but still needs the manager created in
        // onCreate.
        return preferenceManager.findPreference(key);
    }

    /**
     * Whichever of addPreferencesFromResource or onViewCreated runs second does the actual
     * binding, because both the screen and the list are required.
     */
    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on PreferenceManager itself, not inherited
     * ones; any failure, including an exception thrown by the invoked method, is wrapped in a
     * RuntimeException, and void methods return null.
     */
    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
