/*
 * Handles the result of ServiceLocator initialisation: success is only logged, while failure is
 * logged and also shown to the user as a short toast.
 */
package sensors;

import android.widget.Toast;

import com.belnovia.viaprotect.agent.ViaProtectAgentApplication;

public class AppInitCallback implements ServiceLocator.InitCallback {

    final ViaProtectAgentApplication application;

    public AppInitCallback(ViaProtectAgentApplication application) {
        this.application = application;
    }

    @Override
    public void onInitSuccess() {
        Logger.debug("ViaProtect.init ok");
    }

    @Override
    public void onInitFailure(Exception e) {
        Logger.error("Error initializing viaProtect, please restart app", e);
        // Uses the application context because the callback holds no activity.
        Toast.makeText(application.getApplicationContext(), "Error initializing viaProtect, please restart app", Toast.LENGTH_SHORT).show();
    }
}
