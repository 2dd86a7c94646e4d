/*
 * Entry point for a report drill-down: createIntent packs the heading, URL and type into extras,
 * and onCreate sets the fragment host layout and places a ReportDetailsFragment built from those
 * extras in fragmentContainer.
 */
package sensors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnovia.viaprotect.agent.fragments.ReportDetailsFragment;
import com.belnovia.viaprotect.android.agent.R;

/**
 * Hosts ReportDetailsFragment: the drill-down of one country, organization or data-security
 * category. Type 0 country, 1 organization, 2 data security.
 */
public class ReportDetailActivity extends BaseActivity {

	/**
	 * The extra keys are the ones ReportPagerActivity uses; onCreate hands them to the fragment.
	 */
	public static Intent createIntent(Context context, String headingText, String reportUrl, int reportType) {
		Intent i = new Intent(context, ReportDetailActivity.class);
		i.putExtra("EXTRA_REPORT_URL", reportUrl);
		i.putExtra("EXTRA_HEADING_TEXT", headingText);
		i.putExtra("EXTRA_REPORT_TYPE", reportType);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_host_fragment);
		Intent i = getIntent();
		// replace runs on every onCreate, including recreation after a configuration change, so a
		// new fragment takes the place of any restored one. A missing type extra falls back to 0,
		// the country report.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentContainer, ReportDetailsFragment.newInstance(i.getStringExtra("EXTRA_HEADING_TEXT"),
					i.getStringExtra("EXTRA_REPORT_URL"), i.getStringExtra("EXTRA_DESC_TEXT"),
					i.getIntExtra("EXTRA_REPORT_TYPE", 0)))
			.commit();
	}
}
