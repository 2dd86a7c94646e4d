/*
 * Click handler that sends the user from the getting-started activity to WelcomeActivity, clearing
 * any screens stacked above an existing welcome instance.
 */
package sensors;

import android.view.View;

import com.belnovia.viaprotect.agent.activities.WelcomeActivity;

class GoToWelcomeListener implements View.OnClickListener {

    final GettingStartedActivity activity;

    GoToWelcomeListener(GettingStartedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityClearTop(WelcomeActivity.class);
    }
}
