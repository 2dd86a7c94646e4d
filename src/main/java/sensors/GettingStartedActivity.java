/*
 * Shows the getting-started screen with its action bar hidden, no options menu, and a button that
 * returns to the welcome screen. On creation it runs a set of root checks through RootChecker and
 * packs the results into an Artifact. It then shows the artifact's JSON, prefixed with
 * "rootedart:", in the screen's text view.
 */
package sensors;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.belnovia.viaprotect.android.agent.R;
import com.belnovia.viaprotect.model.Artifact;

public class GettingStartedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // BaseActivity.onCreate configures the bar first, and it is then hidden here.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_getting_started);
        setupGoToWelcomeButton();
        TextView rootedTextView = (TextView) findViewById(R.id.StartedText);
        JsonParser parser = new JsonParser();
        String json = parser.toJson(buildRootArtifact());
        // The checks run synchronously inside onCreate, so their cost delays the first display of
        // the screen.
        rootedTextView.setText("rootedart:" + json);
    }

    private Artifact buildRootArtifact() {
        Artifact rootArtifact = new Artifact();
        RootChecker rootChecker = new RootChecker(this.getApplicationContext());

        // Check RootManagementApps
        boolean rootManagementAppsDetected = rootChecker.checkRootManagementApps();

        // Check PotentiallyDangerousApps
        boolean potentiallyDangerousAppsFound = rootChecker.checkPotentiallyDangerousApps();

        // Check root binaries
        boolean suBinaryDetected = rootChecker.hasBinary("su");
        boolean busyboxBinaryDetected = rootChecker.hasBinary("busybox");

        // Check DangerousProps
        boolean dangerousPropDetected = rootChecker.hasDangerousProps();

        // Check for RW System
        boolean rwSystemDetected = rootChecker.hasRwSystem();

        // Check for testKeys
        boolean testKeysDetected = rootChecker.hasTestKeys();

        // Each check is stored in its own variable before this OR. All seven therefore always run
        // and are reported, even when an earlier one already marks the device as rooted.
        boolean rootedDetected = rootManagementAppsDetected ||
                potentiallyDangerousAppsFound ||
                suBinaryDetected ||
                busyboxBinaryDetected ||
                dangerousPropDetected ||
                rwSystemDetected ||
                testKeysDetected;

        rootArtifact.addProperty("rooted", rootedDetected);
        rootArtifact.addProperty("detectRootManagementApps", rootManagementAppsDetected);
        rootArtifact.addProperty("potentiallyDangerousApps", potentiallyDangerousAppsFound);
        rootArtifact.addProperty("suBinary", suBinaryDetected);
        rootArtifact.addProperty("busyboxBinary", busyboxBinaryDetected);
        rootArtifact.addProperty("dangerousProps", dangerousPropDetected);
        rootArtifact.addProperty("rwSystem", rwSystemDetected);
        rootArtifact.addProperty("testKeys", testKeysDetected);

        return rootArtifact;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false stops any menu from showing, including the default menu BaseActivity
        // would inflate.
        return false;
    }

    private void setupGoToWelcomeButton() {
        Button goToWelcomeButton = (Button) findViewById(R.id.StartedGoToWelcomeButton);
        goToWelcomeButton.setOnClickListener(new GoToWelcomeListener(this));
    }
}
