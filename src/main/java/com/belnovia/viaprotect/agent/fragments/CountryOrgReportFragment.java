/*
 * Lists named percentage items for a single period chosen by view_type: countries when the report
 * type is 0, organizations otherwise. onCreate reads the arguments, and onViewCreated binds the
 * list to an inner adapter that starts out empty. When a loader calls onDataLoaded, it hides the
 * progress bar, copies the day, week or month list into the adapter, and shows the error container
 * when nothing arrived. Tapping a row opens a report for that item at the base url plus the
 * encoded item name.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.PercentageItem;
import com.belnovia.viaprotect.model.reponse.BaseResponse;
import com.belnovia.viaprotect.model.reponse.CountryOrgResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import sensors.ReportIntents;
import sensors.UiUtils;

public class CountryOrgReportFragment extends BaseFragment implements ReportDataListener {
	
	private ListView listView;
	private TextView titleText;
	private View errorContainer;
	private CountryOrgResponse response;
	private CountryOrgReportAdapter adapter;
	private int viewType;
	private View progressBar;
	private int reportType;
	private String url;
	
	/**
	 * The keys written here are the ones onCreate reads back; type 0 selects the countries title.
	 */
	final public static CountryOrgReportFragment newInstance(int type, int viewType, String url) {
		
		CountryOrgReportFragment f = new CountryOrgReportFragment();
		Bundle args = new Bundle();
		args.putInt("view_type", viewType);
		args.putString("url", url);
		args.putInt("EXTRA_REPORT_TYPE", type);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        viewType   = args.getInt("view_type");
        reportType = args.getInt("EXTRA_REPORT_TYPE");
        url        = args.getString("url");
        // The adapter is built here rather than in a field initializer, because its own
        // initializer calls getActivity(), which needs the attached activity.
        adapter = new CountryOrgReportAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_country_report, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		progressBar    = view.findViewById(R.id.fragment_country_report_progress_bar);
		titleText      = (TextView) view.findViewById(R.id.fragment_report_title_text);
		// Any report type other than 0 is titled as organizations.
		titleText.setText(reportType == 0 ? R.string.countries : R.string.organizations);
		errorContainer = view.findViewById(R.id.fragment_country_report_error_text_container);
		listView       = (ListView) view.findViewById(R.id.countryListVew);
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
				
				PercentageItem item = CountryOrgReportFragment.this.adapter.getPercentageItem(pos);
				
				String url = null;
				try {
					// URLEncoder form-encodes a space as '+', so the '+' is swapped for %20 to
					// suit a path segment, e.g. "New Zealand" becomes "New%20Zealand".
					url = CountryOrgReportFragment.this.url + "/" + URLEncoder.encode(item.name, "utf-8");
					url = url.replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Intent i = ReportIntents.createReportIntent(getActivity(), item.name, url, reportType);
				getActivity().startActivity(i);
			}
			
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	class CountryOrgReportAdapter extends BaseAdapter {

		private LayoutInflater inflater = getActivity().getLayoutInflater();
		
		/**
		 * Null until the first onDataLoaded; getCount reports 0 meanwhile, so the list stays
		 * empty.
		 */
		private List<PercentageItem> items;
		
		@Override
		public Object getItem(int position) {
			return getPercentageItem(position);
		}
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}
		
		public PercentageItem getPercentageItem(int position) {
			// Throws on a null list or an out-of-range position; the list asks only for positions
			// below getCount.
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			
			// A new row is inflated once and its views cached in a ViewHolder tag; recycled rows
			// reuse that holder instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.element_country_report_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.report_item_title);
				holder.percentage = (TextView) convertView.findViewById(R.id.report_item_percentage);
				holder.icon = (ImageView) convertView.findViewById(R.id.report_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			PercentageItem item = getPercentageItem(position);
			
			holder.title.setText(item.name);
			holder.percentage.setText(UiUtils.formatPercentClamped(item.percent));
			// Because rows are recycled, icon visibility is set on every bind; items without a
			// country code hide the icon.
			if (item.countryCode != null) {
				int flagResId = UiUtils.getFlagDrawableId(getActivity(), item.countryCode);
				try {
					holder.icon.setImageResource(flagResId);
					holder.icon.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				holder.icon.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}

	public class ViewHolder {
		
		TextView title;
		TextView percentage;
		ImageView icon;
	}

	@Override
	public void onDataLoaded(BaseResponse response) {

		// Results that arrive while the fragment is not visible are dropped, and the progress bar
		// stays up.
		if (!isVisible()) {
			return;
		}
		
		progressBar.setVisibility(View.GONE);
		// A null response means the load failed; the error container keeps the text from its
		// layout.
		if (response == null) {
			errorContainer.setVisibility(View.VISIBLE);
			return;
		}
		
		this.response = (CountryOrgResponse)response;
		
		// 0 = day, 1 = week, 2 = month
    	switch (viewType) {
        	case 0:
        		adapter.items = this.response.day;
        		break;
        	case 1:
        		adapter.items = this.response.week;
        		break;
        	case 2:
        		adapter.items = this.response.month;
        		break;
    	}
    	
    	adapter.notifyDataSetChanged();
    	// A missing or empty period shows data_unavailable over the empty list.
    	if (adapter.items == null || adapter.items.size() == 0) {
    		errorContainer.setVisibility(View.VISIBLE);
            TextView errorTextView = (TextView)errorContainer.findViewById(R.id.errorTextView);
    		errorTextView.setText(getString(R.string.data_unavailable));
		} else {
			errorContainer.setVisibility(View.GONE);
		}
		
	}

}
