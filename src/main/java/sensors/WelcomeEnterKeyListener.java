/*
 * Treats an Enter key-down on the view like the check listener's click, proceeding through
 * WelcomeActivity with false only when the input is valid.
 */
package sensors;

import android.view.KeyEvent;
import android.view.View;

import com.belnovia.viaprotect.agent.activities.WelcomeActivity;

public class WelcomeEnterKeyListener implements View.OnKeyListener {
	final WelcomeActivity activity;
	
	public WelcomeEnterKeyListener(WelcomeActivity a) {
		activity = a;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (WelcomeActivity.isInputValid(activity)) {
				WelcomeActivity.proceed(activity, false);
			}
			// Returning true consumes Enter key-down even when the input is invalid; key-up and
			// all other keys return false and pass through.
			return true;
		}
		return false;
	}

}
