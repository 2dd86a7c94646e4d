/*
 * Hosts SettingsFragment in the container. Using replace rather than add means that recreating the
 * activity swaps in a fresh fragment instead of stacking a second one.
 */
package sensors;

import android.os.Bundle;

import com.belnovia.viaprotect.agent.fragments.SettingsFragment;
import com.belnovia.viaprotect.android.agent.R;

public class SettingsActivity extends BaseActivity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_host_fragment);
		
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentContainer, new SettingsFragment())
			.commit();
		}
}
