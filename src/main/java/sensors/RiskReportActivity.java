/*
 * Screen that lists the stored risk's factors: onCreate sets the error banner from the intent
 * flag, loads the Risk from PrefsManager and, when it has factors, has RiskFactorHandler sort them
 * with FactorComparator and add one two-line row per factor to riskFactorsContainer.
 */
package sensors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The risk report opened from the home risk card: the stored risk's factors, most severe first.
 * Tapping a factor that is not low shows its recommendation.
 */
public class RiskReportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_risk_report);
		setTitle(R.string.home_risk_title);

		// The home screen sets this when the score is not current; the report then says so.
		boolean showRiskScoreError = getIntent().getBooleanExtra("showRiskScoreError", false);
		findViewById(R.id.riskReportError).setVisibility(showRiskScoreError ? View.VISIBLE : View.GONE);

		// With no stored risk or no factor list the container stays empty, leaving only the title
		// and the banner.
		Risk risk = PrefsManager.getInstance().getRisk(true);
		if (risk != null && risk.getFactors() != null) {
			new RiskFactorHandler(this).showFactors(risk.getFactors(),
					(LinearLayout) findViewById(R.id.riskFactorsContainer));
		}
	}

	/**
	 * Fills the factor rows; each row's click listener reaches the activity through it.
	 */
	static class RiskFactorHandler {
		/**
		 * Package-visible so that FactorDetailsClickListener, which is given this handler, can
		 * reach the activity.
		 */
		final RiskReportActivity activity;

		RiskFactorHandler(RiskReportActivity activity) {
			this.activity = activity;
		}

		void showFactors(List<Risk.Factor> factors, LinearLayout container) {
			// Sorting a copy leaves the list returned by getFactors in its original order.
			List<Risk.Factor> sorted = new ArrayList<Risk.Factor>(factors);
			Collections.sort(sorted, new FactorComparator(activity));
			LayoutInflater inflater = LayoutInflater.from(activity);
			for (Risk.Factor factor : sorted) {
				// Inflating against the container with attachToRoot false gives the row the
				// container's layout params, and addView then attaches it exactly once.
				View row = inflater.inflate(android.R.layout.simple_list_item_2, container, false);
				((TextView) row.findViewById(android.R.id.text1)).setText(factor.name);
				((TextView) row.findViewById(android.R.id.text2)).setText(factor.level);
				row.setOnClickListener(new FactorDetailsClickListener(this, factor));
				container.addView(row);
			}
		}
	}
}
