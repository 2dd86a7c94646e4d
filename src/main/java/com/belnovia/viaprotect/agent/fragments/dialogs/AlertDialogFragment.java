/*
 * Shows a titled alert with a message and one or two buttons, all set through the arguments bundle
 * so the dialog can be rebuilt by the fragment manager. show() packs the arguments and shows the
 * dialog under a fixed tag; onCreate reads the dialog id and onCreateDialog builds the
 * AlertDialog. Button taps are forwarded with that id to the hosting activity when it implements
 * AlertDialogCallbacks, so one activity can tell several dialogs apart.
 */
package com.belnovia.viaprotect.agent.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

public class AlertDialogFragment extends BaseDialogFragment {
    /**
     * Shared tag, so showDialog replaces any alert already shown by this class.
     */
    public static final String alertTag = AlertDialogFragment.class.getSimpleName();

    private int dialogId;
    private AlertDialogCallbacks callbacks;

    /**
     * title and the button values are string resource ids; a negativeButton of 0 or less gives a
     * dialog with no negative button.
     */
    public static void show(FragmentManager fm, int title, String message, int positiveButton, int negativeButton, int dialogId) {
        AlertDialogFragment df = new AlertDialogFragment();
        Bundle bundle = new Bundle(4);

        bundle.putInt("extra_title", title);
        bundle.putString("extra_message_string", message);
        bundle.putInt("extra_positive_button", positiveButton);
        bundle.putInt("extra_negative_button", negativeButton);
        bundle.putInt("extra_dialog_id", dialogId);
        df.setArguments(bundle);

        showDialog(fm, df, alertTag);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the callbacks, callbacks stays null and the buttons
        // only close the dialog.
        if (activity instanceof AlertDialogCallbacks) {
            callbacks = (AlertDialogCallbacks) activity;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        dialogId = getArguments().getInt("extra_dialog_id", 0);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        int title = bundle.getInt("extra_title");
        // show() never writes this key, so it is 0 unless the arguments were built some other way.
        int message = bundle.getInt("extra_message");
        String messageString = bundle.getString("extra_message_string");
        // The OK default applies only when the key is missing; show() always stores a value.
        int positiveButton = bundle.getInt("extra_positive_button", android.R.string.ok);
        int negativeButton = bundle.getInt("extra_negative_button");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        // A null or empty messageString falls back to the resource id stored under
        // "extra_message"; with neither, the dialog has no message.
        if(TextUtils.isEmpty(messageString) && message != 0) {
            builder.setMessage(getString(message));
        } else {
            builder.setMessage(messageString);
        }

        // AlertDialog closes itself after a button tap, so the callback only needs the dialog id.
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(callbacks != null) {
                    callbacks.onPositiveClick(dialogId);
                }
            }
        });
        // Only a positive resource id adds the button.
        if(negativeButton > 0) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(callbacks != null) {
                        callbacks.onNegativeClick(dialogId);
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Implemented by the host activity; dialogId is the value passed to show().
     */
    public static interface AlertDialogCallbacks {
        void onPositiveClick(int dialogId);
        void onNegativeClick(int dialogId);
    }
}
