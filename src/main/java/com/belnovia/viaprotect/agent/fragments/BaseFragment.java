/*
 * Shared base for the agent's fragments. onCreate caches the AgentSession singleton and a
 * LayoutInflater for the host activity. The helpers cover soft-keyboard control, the activity
 * title and activity launches, so subclasses need not fetch the system service or build intents
 * themselves.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import sensors.AgentSession;

public class BaseFragment extends Fragment {

    /**
     * Package-private so subclasses in this package can read it; it stays null until onCreate has
     * run.
     */
    AgentSession session;

    protected LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AgentSession.getInstance();

        inflater = LayoutInflater.from(getActivity());

    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles rather than only shows, so calling this while the keyboard is
        // already up hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    protected void hideKeyboard(View editText) {
        // A null view is ignored, because hiding needs the window token of a real view.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * By default the back press is reported as not handled; subclasses return true when they
     * consume it themselves.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void setActivityTitle(CharSequence title) {
        // A detached fragment has no activity, so the call is dropped instead of failing.
        if (getActivity() == null) {
            return;
        }
        getActivity().setTitle(title);
    }

    protected final void startActivityOf(Class<? extends Activity> clazz) {
        startActivity(new Intent(getActivity(), clazz));
    }

    protected final void startActivityClearTop(Intent intent) {
        // setFlags replaces any flags already on the intent, leaving only CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
