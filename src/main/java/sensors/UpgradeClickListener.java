/*
 * Starts the upgrade request only after the activity's validateInput accepts the email; on
 * rejection, that method has already shown the toast.
 */
package sensors;

import android.view.View;

class UpgradeClickListener implements View.OnClickListener {
	final UpgradeAccountActivity activity;
	
	UpgradeClickListener(UpgradeAccountActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View v) {
		if (activity.validateInput()) {
			activity.submitUpgrade();
		}
	}
	
}
