/*
 * Lists the sensor configurations stored by PrefsManager, one row per sensor with its id and
 * schedule, leaving out lockState and commevents. onCreate binds views and the adapter before
 * loading, because loading assigns sensorConfigs and notifies the adapter, which reads that field
 * directly. Rows are recycled through a holder kept in each row's tag, and each bound row gets a
 * SensorKickOffListener for long clicks. With nothing stored, an empty view with a fixed message
 * replaces the list.
 */
package sensors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Schedule;
import com.belnovia.viaprotect.model.SensorConfig;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

import java.util.ArrayList;
import java.util.List;

public class SensorConfigActivity extends BaseActivity {

	private List<SensorConfig> sensorConfigs;

	private ListView listView;

	private TextView emptyView;

	private SensorConfigAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);

		initViews();
		loadSensorConfigs();
	}

	private void loadSensorConfigs() {
		SensorConfigResponse config = PrefsManager.getInstance().getSensorConfig();
		if (config != null) {
			// filterSensors always returns a list, so a stored config shows the list even when no
			// rows remain; only a missing config shows the empty view.
			sensorConfigs = filterSensors(config.getSensors());
			// sensorConfigs must be assigned before this call, since the adapter reads it on
			// refresh.
			adapter.notifyDataSetChanged();
			if (sensorConfigs != null) {
				showList(true);
			} else {
				showList(false);
			}
		} else {
			showList(false);
		}
	}
	/**
	 * Ids match in any letter case. An entry with a null id is kept, and null or empty input gives
	 * an empty list.
	 */
	private List<SensorConfig> filterSensors(List<SensorConfig> input) {
		List<SensorConfig> filtered = new ArrayList<SensorConfig>();
		if (input != null && !input.isEmpty()) {
			for (SensorConfig config : input) {
				if ("lockState".equalsIgnoreCase(config.getSensorId())) {
					continue;
				}
				if ("commevents".equalsIgnoreCase(config.getSensorId())) {
					continue;
				}
				filtered.add(config);
			}
		}
		return filtered;
	}

	private void showList(boolean show) {
		listView.setVisibility(show ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private void initViews() {
		listView = (ListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setText("No sensor config");

		adapter = new SensorConfigAdapter();
		listView.setAdapter(adapter);
	}
	public class SensorConfigAdapter extends BaseAdapter {

		private LayoutInflater inflater = getLayoutInflater();
		final SensorConfigActivity activity = SensorConfigActivity.this;

		@Override
		public int getCount() {
			// Zero rows while nothing has been loaded.
			return sensorConfigs != null ? sensorConfigs.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return sensorConfigs != null ? sensorConfigs.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			SensorConfigViewHolder holder;

			// A fresh row is inflated without a parent and gets a new holder in its tag; a
			// recycled row reuses the holder it already carries.
			if (view == null) {
				view = inflater.inflate(R.layout.sensor_config_item_row, null);
				holder = new SensorConfigViewHolder();
				view.setTag(holder);

				holder.idView = (TextView) view.findViewById(R.id.sensorConfigItemId);
				holder.intervalView = (TextView) view.findViewById(R.id.sensorConfigItemInterval);
			} else {
				holder = (SensorConfigViewHolder) view.getTag();
			}
			final SensorConfig config = (SensorConfig) getItem(position);
			if (config != null) {
				holder.bind(config);

				// The listener is replaced on each bind so a recycled row acts on the config it
				// now shows.
				view.setOnLongClickListener(new SensorKickOffListener(this, config));
			}

			return view;
		}

	}
	class SensorConfigViewHolder {

		TextView idView;
		TextView intervalView;

		/**
		 * A schedule marked isNow shows the "once" text. Other schedules pass getInterval, cast to
		 * int, to formatInterval. With no schedule, the interval is blanked so a recycled row
		 * loses its earlier text.
		 */
		private void bind(SensorConfig config) {
			idView.setText(config.getSensorId());
			Schedule sched = config.getSchedule();
			if (sched != null) {
				if (sched.isNow()) {
					intervalView.setText(getString(R.string.sensor_config_interval_once));
				} else {
					intervalView.setText(getString(R.string.sensor_config_interval, formatInterval((int) sched.getInterval())));
				}				
			} else {
				intervalView.setText("");
			}
		}
	}
	/**
	 * Treats its argument as seconds: 3725 splits into h = 1, m = 125 / 60 = 2, sec = 5. Parts
	 * equal to zero are left out, so 0 gives an empty string.
	 */
	private static String formatInterval(int s) {
		int h = s / 3600;
		int m = s % 3600 / 60;
		int sec = s % 60;

		StringBuilder interval = new StringBuilder();
		if (h > 0) {
			interval.append(h + " hrs");
		}
		if (m > 0) {
			interval.append(m + " mins");
		}
		if (sec > 0) {
			interval.append(sec + " secs");
		}
		return interval.toString();
	}

}
