/*
 * Keeps the upgrade button enabled only while the activity's email field holds at least one
 * character, checked on every text change; the before and after callbacks do nothing.
 */
package sensors;

import android.text.Editable;
import android.text.TextWatcher;

class EmailTextWatcher implements TextWatcher {
	final UpgradeAccountActivity activity;
	
	EmailTextWatcher(UpgradeAccountActivity activity) {
		this.activity = activity;
	}
	@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the field itself, not the change arguments, so the state always reflects the
			// full current text.
			if (activity.emailInput.getText().length() > 0) {
				activity.upgradeButton.setEnabled(true);
			} else {
				activity.upgradeButton.setEnabled(false);
			}
		}
	@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	@Override
		public void afterTextChanged(Editable s) {
		}
}
