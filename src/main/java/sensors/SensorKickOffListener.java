/*
 * Each instance is bound to one adapter and one sensor config. It takes the context, the toast
 * text and the service start all from the adapter's activity.
 */
package sensors;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.SensorConfig;
import com.belnovia.viaprotect.service.SensorDataCollectionService;

/**
 * Listens for long clicks on a sensor config entry and dispatches SensorDataCollectionService
 * to run that sensor right now.
 */

class SensorKickOffListener implements View.OnLongClickListener {

    final SensorConfigActivity.SensorConfigAdapter host;
    final SensorConfig config;

    SensorKickOffListener(SensorConfigActivity.SensorConfigAdapter configAdapter, SensorConfig sensorConfig) {

        host = configAdapter;
        config = sensorConfig;
    }

    @Override
    public boolean onLongClick(View view) {
        //call sensor data collection service to run
        Context context = host.activity.getApplicationContext();
        // The config supplies the sensor id, its parameters as a bundle and the action id, so the
        // manual run uses the entry's own settings.
        Intent intent = SensorDataCollectionService.getStartingIntent(context, config.getSensorId(), config.getSensorParamsAsBundle(),
                config.getActionId());
        SensorDataCollectionService.sendWakefulWork(context, intent);

        Toast.makeText(host.activity.getApplicationContext(),
                host.activity.getString(R.string.msg_sensor_config_manual_sensor_kick_off, config.getSensorId()),
                Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so the view does not also handle it as a normal
        // click.
        return true;
    }
}
