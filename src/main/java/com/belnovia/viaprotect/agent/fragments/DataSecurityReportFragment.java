/*
 * Shows the encrypted-data percentage for one period, day, week or month by view_type, through a
 * DataSecurityReportView. The root is inflated invisible and revealed in onDataLoaded. A null
 * response, or one whose three period totals add up to zero, shows the error container instead of
 * the figures.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.DataSecurityReportItem;
import com.belnovia.viaprotect.model.reponse.BaseResponse;
import com.belnovia.viaprotect.model.reponse.DataSecurityResponse;

import sensors.DataSecurityReportView;
import sensors.UiUtils;

public class DataSecurityReportFragment extends BaseFragment implements ReportDataListener {

	private int viewType;
	private View errorContainer;
	private DataSecurityResponse response;
	private DataSecurityReportItem item;
    private DataSecurityReportView container;
    private TextView percentText;
    private View rootView;
	
	final public static DataSecurityReportFragment newInstance(int viewType) {
		
		DataSecurityReportFragment f = new DataSecurityReportFragment();
		Bundle args = new Bundle();
		args.putInt("view_type", viewType);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        viewType = args.getInt("view_type");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_data_security_report, container, false);
        // Kept invisible so the widgets do not show before data arrives; onDataLoaded reveals it.
        this.rootView.setVisibility(View.INVISIBLE);
		return this.rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		errorContainer = view.findViewById(R.id.fragment_report_error_text_container);
        percentText = (TextView) view.findViewById(R.id.dataSecurityPercentTextView);

        container = (DataSecurityReportView) view.findViewById(R.id.dataSecurityContainer);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDataLoaded(BaseResponse response) {
		
		if (!isVisible()) {
			return;
		}
		
		// Casting null is allowed, so the cast can come before the null check.
		this.response = (DataSecurityResponse) response;
        this.rootView.setVisibility(View.VISIBLE);
        if (response == null) {
			errorContainer.setVisibility(View.VISIBLE);
            return;
		}
		
		// Totals are summed over all three periods. For example day 0, week 3 and month missing
		// give 3, so the view is drawn even if the selected period has no data.
		int total = 0;
		total += this.response.day  != null ? this.response.day.total  : 0;
		total += this.response.month  != null ? this.response.month.total  : 0;
        total += this.response.week  != null ? this.response.week.total  : 0;
        if (total == 0) {
			errorContainer.setVisibility(View.VISIBLE);
            TextView errorTextView = (TextView)errorContainer.findViewById(R.id.errorTextView);
			errorTextView.setText(getString(R.string.data_unavailable));
			return;
		}
		
		// 0 = day, 1 = week, 2 = month
		switch (viewType) {
    	case 0:
    		item = this.response.day;
    		break;
    	case 1:
    		item = this.response.week;
    		break;
    	case 2:
    		item = this.response.month;
    		break;
		}
		// A missing period counts as 0, as in the total above.
		if (item == null) item = new DataSecurityReportItem();
		
        // The text colour is always EXCELLENT, whatever the percentage.
        percentText.setText(UiUtils.formatPercentClamped(item.encrypted));
        percentText.setTextColor(getResources().getColor(R.color.EXCELLENT));
        container.setReport(item, true);
		
	}

}
