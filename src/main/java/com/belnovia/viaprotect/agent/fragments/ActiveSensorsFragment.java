/*
 * Lists the sensor ids of a sensor config as plain text rows. The list is filled from the stored
 * config when the view is created, and it is rebuilt from the event's config whenever a
 * ConfigUpdated event arrives while the fragment is resumed. Each refresh replaces the adapter
 * with a new one.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.belnovia.viaprotect.model.SensorConfig;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

import java.util.ArrayList;
import java.util.List;

import sensors.AppEvents;
import sensors.EventDispatcher;
import sensors.PrefsManager;

/**
 * Child of SensorsFragment: lists the sensor ids of the stored sensor config, and the new ones
 * when a ConfigUpdated event arrives.
 */
public class ActiveSensorsFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This initial fill matters because events posted while the fragment is paused are not
        // received: it is registered only between onResume and onPause.
        showSensors(PrefsManager.getInstance().getSensorConfig());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregister in onPause, so the dispatcher never holds a paused fragment.
        EventDispatcher.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventDispatcher.getInstance().unregister(this);
    }

    /**
     * Uses the config carried by the event instead of reading preferences again.
     */
    public void onEvent(AppEvents.ConfigUpdated event) {
        showSensors(event.config);
    }

    /**
     * A null config or a null sensor list gives an empty list rather than an error; ids keep the
     * order of the config.
     */
    private void showSensors(SensorConfigResponse config) {
        List<String> ids = new ArrayList<String>();
        if (config != null && config.getSensors() != null) {
            for (SensorConfig sensor : config.getSensors()) {
                ids.add(sensor.getSensorId());
            }
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ids));
    }
}
