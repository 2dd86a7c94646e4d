/*
 * Hosts NotificationsFragment in a single container, titles the screen from the intent and passes
 * the fragment the feed API URL taken from the intent.
 */
package com.belnovia.viaprotect.agent.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnovia.viaprotect.agent.fragments.NotificationsFragment;
import com.belnovia.viaprotect.android.agent.R;

import sensors.BaseActivity;

/**
 * The security feed on its own screen. Opened by createIntent, or by HomeFragment as the native
 * activity of the feed report, which passes EXTRA_API_URL and EXTRA_HEADING_TEXT.
 */
public class NotificationsActivity extends BaseActivity {

    /**
     * Read in onCreate; createIntent never sets it, so activities opened that way hand newInstance
     * a null URL.
     */
    private final static String EXTRA_API_URL = "EXTRA_API_URL";
    private final static String EXTRA_HEADING_TEXT = "EXTRA_HEADING_TEXT";

    public static Intent createIntent(Context context, String title) {
        Intent intent = new Intent(context, NotificationsActivity.class);
        // Only the heading is set here, so the URL extra stays absent.
        intent.putExtra(EXTRA_HEADING_TEXT, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_fragment);

        String title = getIntent().getStringExtra(EXTRA_HEADING_TEXT);
        // Without a heading the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        // replace, so a recreated activity keeps a single feed in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, NotificationsFragment.newInstance(getIntent().getStringExtra(EXTRA_API_URL)))
                .commit();
    }
}
