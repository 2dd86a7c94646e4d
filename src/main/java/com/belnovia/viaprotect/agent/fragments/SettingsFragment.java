/*
 * Builds the settings screen from a preference resource and keeps three parts of it in step with
 * outside state: an upload-queue summary, a device-admin checkbox and a debug-only option.
 * onCreate finds the preferences, attaches listeners that send analytics events, and sets up the
 * device policy handles; onViewCreated then fills in the queue count and admin state and drops the
 * debug option. The fragment is registered on the EventBus from onCreate until onDestroy, so each
 * QueueChangedEvent re-runs the count query. Leaving and returning from the system admin screens
 * comes back through onActivityResult, which re-reads the admin state.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;

import com.belnovia.viaprotect.admin.VPDeviceAdminReceiver;
import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;
import com.belnovia.viaprotect.android.agent.R;

import sensors.ActionBarHost;
import sensors.AnalyticsEvent;
import sensors.AppEnvironment;
import sensors.AppEvents;
import sensors.ArtifactContract;
import sensors.DebugMode;
import sensors.EventBus;
import sensors.Logger;

public class SettingsFragment extends PreferenceFragment {
    private ComponentName adminComponent;
    /**
     * Row count last read by queryQueueSize; updateQueueSummary only formats this cached value.
     */
    private int queueSize;
    /**
     * This and adminComponent are assigned only in onCreate, and only when the admin checkbox
     * exists in the resource; otherwise they stay null.
     */
    private DevicePolicyManager devicePolicyManager;
    private CheckBoxPreference hideNotificationsPref;
    private CheckBoxPreference deviceAdminPref;
    private Preference uploadQueuePref;
    private EventBus eventBus = EventBus.getInstance();
    /**
     * Request code for both admin screens; onActivityResult matches on it to know when to re-read
     * the admin state.
     */
    private int adminRequestCode = 33;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration has to come before any queue event can arrive, and onDestroy must undo it
        // so the bus stops calling a dead fragment.
        eventBus.register(this);
        addPreferencesFromResource(R.xml.preferences);

        // Not null-checked: updateQueueSummary assumes this key exists in the preference resource.
        uploadQueuePref = findPreference("PREF_UPLOAD_QUEUE_SIZE");

        hideNotificationsPref = (CheckBoxPreference) findPreference("PREF_HIDE_NOTIFICATIONS");
        if (hideNotificationsPref != null) {
            // Returning true lets the new value be stored; the cast of newValue to boolean relies
            // on a CheckBoxPreference reporting a Boolean.
            hideNotificationsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ViaProtectAgentApplication application = ViaProtectAgentApplication.getInstance();
                    application.getTracker().send(
                        new AnalyticsEvent.AnalyticsEventBuilder()
                            .category("settings")
                            .action("View " + preference.getTitle().toString())
                            .label((boolean)newValue ? "enabled" : "disabled")
                            .build());
                    return true;
                }
            });
        }

        deviceAdminPref = (CheckBoxPreference) findPreference("PREF_DEVICE_ADMIN_ENABLED");
        if(deviceAdminPref != null) {
            // The click toggles the checkbox locally, but its shown state is reset from the system
            // after the admin screen returns.
            deviceAdminPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    launchAdminSettings();
                    return true;
                }
            });

            // Handles used by launchAdminSettings and updateAdminCheckbox; both run only when
            // deviceAdminPref exists, which is exactly when these are set.
            devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getActivity().getApplicationContext(), VPDeviceAdminReceiver.class);
        }
    }

    @Override public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ActionBarHost) getActivity()).getActionBar().setTitle(getString(R.string.title_settings));
        // The count is re-queried each time the view is built, since queue changes while the view
        // was gone are not replayed.
        queueSize = queryQueueSize();
        updateQueueSummary();
        updateAdminCheckbox();
        removeSimulateOptionsUnlessInDebug();
    }

    private void updateAdminCheckbox() {
        if(deviceAdminPref != null) {
            // The checkbox mirrors the system's real admin state, not the stored preference value.
            deviceAdminPref.setChecked(devicePolicyManager.isAdminActive(adminComponent));
        }
    }

    private void launchAdminSettings() {
        // When inactive, the system add-admin request is shown with an explanation; when already
        // active, the system's device-admin list is opened instead, where it can be turned off.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.settings_device_admin_activate_explaination));
            startActivityForResult(intent, adminRequestCode);
        } else {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"));
            startActivityForResult(intent, adminRequestCode);
        }

        // The label is read right after starting the screen, before the user acts, so it records
        // the state the user started from.
        ViaProtectAgentApplication application = ViaProtectAgentApplication.getInstance();
        application.getTracker().send(
            new AnalyticsEvent.AnalyticsEventBuilder()
                .category("settings")
                .action("View " + deviceAdminPref.getTitle().toString())
                .label(devicePolicyManager.isAdminActive(adminComponent) ? "enabled" : "disabled")
                .build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh the admin checkbox after returning from the admin screens
        if(requestCode == adminRequestCode) {
            updateAdminCheckbox();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes the simulate upload error preference unless in debug mode.
     */
    private void removeSimulateOptionsUnlessInDebug() {
        // Outside debug mode the option is taken off the screen; in debug mode it stays.
        if (!DebugMode.isEnabled()) {
            CheckBoxPreference simulateUploadErrorPref =
                (CheckBoxPreference)findPreference("PREF_SIMULATE_UPLOAD_ERROR");
            if (simulateUploadErrorPref != null) {
                simulateUploadErrorPref.isPersistent(); // TODO: figure out why this is here
                simulateUploadErrorPref.getExtras();    // TODO: figure out why this is here
                getPreferenceScreen().removePreference(simulateUploadErrorPref);
            }
        }
    }

    private void updateQueueSummary() {
        // For example, a count of 3 shows "3 items ".
        uploadQueuePref.setSummary(queueSize + " items ");
    }

    /**
     * Called by the EventBus for each QueueChangedEvent; the count is queried again, not
     * incremented.
     */
    public void onEvent(AppEvents.QueueChangedEvent event) {
        this.queueSize = queryQueueSize();
        updateQueueSummary();
    }

    public int queryQueueSize() {
        int queueSize = 0;
        try {
            // The count(*) projection makes the provider return one row with one column holding
            // the number of queued artifacts.
            Cursor queueSizeCursor = AppEnvironment
                .getInstance()
                .getContext()
                .getContentResolver()
                .query(
                    ArtifactContract.CONTENT_URI,
                    new String[]{"count(*) AS count"},
                    null,
                    null,
                    null);
            queueSizeCursor.moveToFirst();
            queueSize = queueSizeCursor.getInt(0);
            queueSizeCursor.close();
        } catch(Exception ex) {
            Logger.error("queueSize", ex);
        }
        return queueSize;
    }
}
