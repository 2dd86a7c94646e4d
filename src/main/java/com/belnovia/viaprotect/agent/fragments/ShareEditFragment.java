/*
 * Lets the user edit a share message before it is posted. newInstance stores the body and the
 * action-bar title in the arguments; the view shows the text with a count of the 140 characters
 * left, and the options menu keeps only the share item visible. Picking that item copies the text
 * into the ShareRunnable given through setShareTask, runs it on a background thread and pops this
 * fragment off the back stack. setShareTask must therefore be called before the share item can be
 * chosen.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;

import sensors.ActionBarHost;

public class ShareEditFragment extends BaseFragment {

    private EditText messageEditText;
    private FragmentActivity activity;
    private TextView remainingLetterView;
    /**
     * Supplied by the caller; the share menu action writes messageBody into it and runs it.
     */
    private ShareRunnable shareTask;

    public static ShareEditFragment newInstance(String messageBody, String resultsTitle) {
        ShareEditFragment shareEditFragment = new ShareEditFragment();
        Bundle arguments = new Bundle();
        // These keys are read back in onCreateView (title) and onViewCreated (body).
        arguments.putString("SHRE_MSG_BODY", messageBody);
        arguments.putString("title", resultsTitle);
        shareEditFragment.setArguments(arguments);
        return shareEditFragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView and onCreateOptionsMenu both use it.
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        ActionBarHost actionBarHost = (ActionBarHost) activity;
        actionBarHost.getActionBar().setTitle(title);
        showKeyboard();
        return inflater.inflate(R.layout.fragment_share_edit, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageEditText = (EditText) view.findViewById(R.id.editTextView);
        remainingLetterView = (TextView) view.findViewById(R.id.remainingLetterTextView);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remaining count is 140 minus the full text length and is not clamped: a
                // 150-character text shows -10, and nothing stops typing past 140.
                remainingLetterView.setText(String.valueOf(140 - messageEditText.getText().length()));
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        // Shows 140 for the still-empty field; the setText below fires the watcher, so the count
        // then reflects the prefilled body.
        remainingLetterView.setText(String.valueOf(140 - messageEditText.getText().length()));

        String messageBody = (String) getArguments().get("SHRE_MSG_BODY");
        messageEditText.setText(messageBody);
    }

    public void setShareTask(ShareRunnable shareTask) {
        this.shareTask = shareTask;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Items are matched by title text, not id, and every item whose title differs from the
        // menu_share string is hidden.
        if (null != menu) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                String itemTitle = item.getTitle().toString();

                String shareString = activity.getString(R.string.menu_share);
                if (!itemTitle.equals(shareString)) {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share_post:
                hideKeyboard(messageEditText);
                // messageBody has to be set before execute, as the runnable reads it on the
                // AsyncTask background executor.
                shareTask.messageBody = messageEditText.getText().toString();
                AsyncTask.execute(shareTask);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The fragment closes at once, without waiting for the share task to finish.
                fragmentManager.popBackStack();
                return true;
        }
        return false;
    }

    /**
     * Subclasses supply run() and read messageBody, which is filled in just before they are
     * executed.
     */
    public static abstract class ShareRunnable implements Runnable {
        public String messageBody;
    }
}
