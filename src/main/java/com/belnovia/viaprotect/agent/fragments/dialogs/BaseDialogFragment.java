/*
 * Base for the app's dialog fragments: picks a dialog theme by platform version in onCreate and
 * provides showDialog, which subclasses use to put a dialog on screen.
 */
package com.belnovia.viaprotect.agent.fragments.dialogs;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class BaseDialogFragment extends DialogFragment {
    public static final String tag = BaseDialogFragment.class.getSimpleName();

    @SuppressLint("InlinedApi")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holo dialog theme from Honeycomb on; Gingerbread and older use the plain dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        } else {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Dialog);
        }
    }

    /**
     * Any fragment already under the tag is removed in the same transaction, so only one dialog
     * per tag is shown; adding to the back stack lets Back close it, and show() commits the
     * transaction.
     */
    protected static void showDialog(FragmentManager fm, DialogFragment df, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment previous = fm.findFragmentByTag(tag);
        if(previous != null) {
            ft.remove(previous);
        }
        ft.addToBackStack(tag);
        df.show(ft, tag);
    }
}
