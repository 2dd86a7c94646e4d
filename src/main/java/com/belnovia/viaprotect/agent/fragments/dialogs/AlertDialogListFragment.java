/*
 * Shows a titled dialog with an optional message above a list of string choices and reports the
 * tapped position to the host activity. show() stores title, message, choices and a dialog id in
 * the arguments; onAttach keeps the activity as the callback if it implements
 * AlertDialogListItemCallback, and onCreateDialog builds a custom view from a list layout. Tapping
 * a row passes the dialog id and row position to the callback and closes the dialog.
 */
package com.belnovia.viaprotect.agent.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

import java.util.ArrayList;

public class AlertDialogListFragment extends BaseDialogFragment {
    public static final String alertListTag = AlertDialogListFragment.class.getSimpleName();
    private int dialogId;
    private AlertDialogListItemCallback callback;

    /**
     * title is a string resource id; options supplies the rows, in order, and a null list gives an
     * error-message dialog.
     */
    public static void show(FragmentManager fm, int title, String message, ArrayList<String> options, int dialogId) {
        AlertDialogListFragment df = new AlertDialogListFragment();
        Bundle bundle = new Bundle(4);

        bundle.putInt("extra_title", title);
        bundle.putString("extra_message_string", message);
        bundle.putInt("extra_dialog_id", dialogId);
        bundle.putStringArrayList("extra_dialog_choices", options);
        df.setArguments(bundle);

        showDialog(fm, df, alertListTag);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the callback, rows can be tapped but nothing is
        // reported.
        if (activity instanceof AlertDialogListItemCallback) {
            callback = (AlertDialogListItemCallback) activity;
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
        String messageString = bundle.getString("extra_message_string");
        ArrayList<String> choices = bundle.getStringArrayList("extra_dialog_choices");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // The list view is built only when choices were stored; otherwise the else branch shows a
        // fixed error text.
        if(choices != null) {
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list_and_message, null);
            ListView dialogList = (ListView)contentView.findViewById(R.id.dialogList);
            // Rows use the single-choice layout, but the selection is acted on in the click
            // listener and not read back from the list.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, choices);
            dialogList.setAdapter(arrayAdapter);

            // A null or empty message leaves the layout's message view untouched.
            if(!TextUtils.isEmpty(messageString)) {
                TextView dialogMessage = (TextView)contentView.findViewById(R.id.dialogMessage);
                dialogMessage.setText(messageString);
            }

            builder.setView(contentView);
            // The dialog is created before the listener is set so the listener can close this same
            // instance.
            final AlertDialog dialog = builder.create();
            dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // instanceof is false for null, so with no callback a tap neither reports nor
                    // closes the dialog.
                    if (callback instanceof AlertDialogListItemCallback) {
                        // position is zero-based: the third option gives 2.
                        callback.onItemSelected(dialogId, position);
                        dialog.dismiss();
                    }
                }
            });
            return dialog;
        } else {
            builder.setMessage("Error, no options found.");
            return builder.create();
        }
    }

    public static interface AlertDialogListItemCallback {
        void onItemSelected(int dialogId, int itemPosition);
    }
}
