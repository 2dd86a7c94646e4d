/*
 * Shows the current sensor upload settings: whether cellular upload is allowed, whether batching
 * is on, its period, whether it suspends on low battery, and when the config was last downloaded.
 * The config and download time are read from PrefsManager when the view is created. While resumed,
 * the fragment listens on EventDispatcher and redraws on ConfigUpdated. When the config has no
 * upload section, updateView falls back to the batching and cellular settings stored in
 * preferences. An ActiveSensorsFragment child is added to its container once.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Batching;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

import sensors.ActionBarHost;
import sensors.AppEvents;
import sensors.ContextFactory;
import sensors.DurationFormatter;
import sensors.EventDispatcher;
import sensors.PrefsManager;
import sensors.RelativeTimeFormatter;

public class SensorsFragment extends BaseFragment {

    private View globalConfigContainer;
    private View noConfigView;
    private SensorConfigResponse config;
    private View pageContainer;
    private TextView lastDownloadedText;
    private TextView uploadText;
    private TextView batchingText;
    private TextView batchingTimeText;
    private TextView batteryText;
    /**
     * Built from the application context in onViewCreated and used only for the last-downloaded
     * text.
     */
    private RelativeTimeFormatter timeFormatter;
    /**
     * Values of zero or less are shown as having no data.
     */
    private long lastDownloadTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_sensors, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        ((ActionBarHost)getActivity()).getActionBar().setTitle(getString(R.string.title_sensors));

        timeFormatter = ContextFactory.create(getActivity().getApplicationContext());
        uploadText = (TextView)view.findViewById(R.id.SensorUploadLayoutTv);
        batchingText = (TextView)view.findViewById(R.id.SensorBatchingLb);
        batchingTimeText = (TextView)view.findViewById(R.id.SensorBatchingTimeTv);
        batteryText = (TextView)view.findViewById(R.id.SensorBatchingBatt);
        lastDownloadedText = (TextView)view.findViewById(R.id.SensorLastDownloadedTV);

        pageContainer = view.findViewById(R.id.SensorsPageContainer);
        globalConfigContainer = view.findViewById(R.id.sensorGlobalConfigContainer);
        noConfigView = view.findViewById(R.id.SensorConfigContainer_NoConfig);

        // The child fragment manager restores an existing child after recreation, so a new one is
        // added only when the container is empty. This avoids stacking duplicates.
        if (getChildFragmentManager().findFragmentById(R.id.activeSensorsFragContainer) == null) {
            ActiveSensorsFragment fg = new ActiveSensorsFragment();
            getChildFragmentManager().beginTransaction().add(R.id.activeSensorsFragContainer, fg).commit();
        }


        // Read once per view creation. ConfigUpdated replaces the config but not this time, so the
        // last-downloaded text keeps the value read here.
        lastDownloadTime = PrefsManager.getInstance().getSensorConfigLastDownloaded();
        config = PrefsManager.getInstance().getSensorConfig();

        updateView();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the register in onResume, so ConfigUpdated is handled only while the
        // fragment is resumed.
        EventDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventDispatcher.getInstance().register(this);
    }

    public void onEvent(AppEvents.ConfigUpdated event) {
        // The event's config may be null, which switches the screen to the no-config view.
        this.config = event.config;

        updateView();
    }

    private void updateView() {
        // A null config hides the page and shows the no-config view, leaving the text views as
        // they were.
        pageContainer.setVisibility(null == config ? View.GONE : View.VISIBLE);
        noConfigView.setVisibility(null == config ? View.VISIBLE : View.GONE);

        if (null != config) {
            // The preference values are defaults, overridden below by the config's upload section
            // when it has one.
            Batching batching = PrefsManager.getInstance().getBatching();
            boolean allowCellUpload = PrefsManager.getInstance().isCellularDataAllowed();

            if ((null != config.getConfig()) && (null != config.getConfig().getUploadConfig())) {
                // Once an upload config exists, its cellular flag always wins. Batching is
                // overridden only when the config supplies one.
                allowCellUpload = config.getConfig().getUploadConfig().isAllowCellularData();

                if (null != config.getConfig().getUploadConfig().getBatching()) {
                    batching = config.getConfig().getUploadConfig().getBatching();
                }
            }

            uploadText.setText((allowCellUpload ? R.string.sensors_upload_cell_ok : R.string.sensors_upload_cell_no_kay));
            batchingText.setText(batching.isEnabled() ?
                        R.string.sensors_upload_batching_enabled : R.string.sensors_upload_batching_disabled);
            batteryText.setVisibility(batching.isEnabled() && batching.isSuspendOnLowBattery() ? View.VISIBLE : View.GONE);
            // Hidden while batching is off, although its text is still set below.
            batchingTimeText.setVisibility(batching.isEnabled() ? View.VISIBLE : View.GONE);

            // The frequency is treated as seconds, and multiplying by 1000L does the arithmetic in
            // long. For example, 86400 gives 86,400,000 ms, which equals DAY_IN_MILLIS and shows
            // the power text. 3600 gives 3,600,000 ms, which is passed to DurationFormatter
            // instead.
            if ((batching.getFrequency() * 1000L) >= DateUtils.DAY_IN_MILLIS)
                batchingTimeText.setText(R.string.sensors_upload_batching_period_power);
            else {
                String periodStr = DurationFormatter.format(batching.getFrequency() * 1000L);
                batchingTimeText.setText(getString(R.string.sensors_upload_batching_period, periodStr));
            }
            // A positive time is shown through the relative formatter. Otherwise the no-data
            // string fills the same template.
            if (lastDownloadTime > 0) {
                lastDownloadedText.setText(getString(R.string.sensors_config_last_downloaded,
                        timeFormatter.format(lastDownloadTime)));
            } else
                lastDownloadedText.setText(getString(R.string.sensors_config_last_downloaded, getString(R.string.sensors_config_last_downloaded_no_data)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.sensor_config_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
