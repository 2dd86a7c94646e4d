/*
 * On every click, calls WelcomeActivity.proceed with true and no input check, unlike the check and
 * Enter-key listeners, which pass false.
 */
package sensors;

import android.view.View;

import com.belnovia.viaprotect.agent.activities.WelcomeActivity;

public class WelcomeAcceptListener implements View.OnClickListener {
	final WelcomeActivity activity;
	
	public WelcomeAcceptListener(WelcomeActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View v) {
		WelcomeActivity.proceed(activity, true);
	}
}
