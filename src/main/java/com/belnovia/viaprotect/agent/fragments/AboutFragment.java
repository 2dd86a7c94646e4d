/*
 * Inflates the about layout and fills its version line with the running app's version, formatted
 * through the about_version string resource.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

import sensors.AppEnvironment;

/**
 * The about screen: the app's name and the version that runs.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.aboutVersion))
                .setText(getString(R.string.about_version, AppEnvironment.getInstance().getAppVersion()));
        return view;
    }
}
