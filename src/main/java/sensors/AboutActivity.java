/*
 * Hosts the about screen: it inflates a single-container layout and places a new AboutFragment in
 * it.
 */
package sensors;

import android.os.Bundle;

import com.belnovia.viaprotect.agent.fragments.AboutFragment;
import com.belnovia.viaprotect.android.agent.R;

public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_host_fragment);
		// replace removes any fragment already in the container before adding this one.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new AboutFragment()).commit();
	}

}
