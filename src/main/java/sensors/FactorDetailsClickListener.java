/*
 * On click, shows an alert dialog with the factor's recommendation and an OK button, unless the
 * factor's level is "low" in any letter case.
 */
package sensors;

import android.view.View;

import com.belnovia.viaprotect.agent.fragments.dialogs.AlertDialogFragment;
import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Risk;

class FactorDetailsClickListener implements View.OnClickListener {
	private final RiskReportActivity.RiskFactorHandler holder;
	private final Risk.Factor factor;
	
	FactorDetailsClickListener(RiskReportActivity.RiskFactorHandler holder, Risk.Factor factor) {
		this.holder = holder;
		this.factor = factor;
	}
	@Override
	public void onClick(View v) {
		// A null level does not equal "low", so the dialog is shown for it.
		if (!"low".equalsIgnoreCase(factor.level)) {
			AlertDialogFragment.show(holder.activity.getSupportFragmentManager(),
					R.string.reports_risk_factor_recommendation_title, 
					factor.recommendation, android.R.string.ok, -1, 1);
		}
	}
}
