/*
 * Static alias of ReportDetailActivity.createIntent, so callers using this name get an intent with
 * the same target and extras; it cannot be instantiated.
 */
package sensors;

import android.content.Context;
import android.content.Intent;

/**
 * The report drill-down under the name CountryOrgReportFragment calls: the same intent as
 * ReportDetailActivity.createIntent.
 */
public final class ReportIntents {
	private ReportIntents() {
	}

	public static Intent createReportIntent(Context context, String headingText, String reportUrl, int reportType) {
		return ReportDetailActivity.createIntent(context, headingText, reportUrl, reportType);
	}
}
