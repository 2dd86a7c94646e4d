/*
 * On click, proceeds through WelcomeActivity with false only when isInputValid accepts the
 * activity's input; otherwise the click does nothing here.
 */
package sensors;

import android.view.View;

import com.belnovia.viaprotect.agent.activities.WelcomeActivity;

public class WelcomeCheckListener implements View.OnClickListener {
	final WelcomeActivity activity;
	
	public WelcomeCheckListener(WelcomeActivity a) {
		activity = a;
	}

	@Override
	public void onClick(View v) {
		if (WelcomeActivity.isInputValid(activity)) {
			WelcomeActivity.proceed(activity, false);
		}
	}
}
