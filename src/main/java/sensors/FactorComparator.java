/*
 * Orders risk factors by the declaration order of CommonValues.Level, matched by upper-casing each
 * level with Locale.US so that casing does not depend on the device locale.
 */
package sensors;

import android.text.TextUtils;

import com.belnovia.viaprotect.model.Risk;

import java.util.Comparator;
import java.util.Locale;

class FactorComparator implements Comparator<Risk.Factor> {
	private final RiskReportActivity activity;
	
	FactorComparator(RiskReportActivity activity) {
		this.activity = activity;
	}
	@Override
	public int compare(Risk.Factor f1, Risk.Factor f2) {
		// A null factor or an empty level compares as equal (0). A level naming no enum constant
		// makes valueOf throw IllegalArgumentException.
		if (f1 != null && f2 != null && !TextUtils.isEmpty(f1.level) && !TextUtils.isEmpty(f2.level)) {
			CommonValues.Level l1 = CommonValues.Level.valueOf(f1.level.toUpperCase(Locale.US));
			CommonValues.Level l2 = CommonValues.Level.valueOf(f2.level.toUpperCase(Locale.US));
			return l1.compareTo(l2);
		}
		return 0;
	}
}
