/*
 * Puts the process back into a known state before each test, and gives the tests a running backend
 * and a registered guest. Reset has to come first: it drops the PrefsManager singleton by
 * reflection and re-initialises AppEnvironment over the current test application. Registration
 * then stores its keys into that fresh state.
 */
package sensors;

import com.belnovia.viaprotect.model.Device;
import com.belnovia.viaprotect.model.reponse.RegisterResponse;
import com.belnovia.viaprotect.model.request.RegisterAsGuestRequest;

import java.io.File;
import java.lang.reflect.Field;

import o.dE;

import org.robolectric.RuntimeEnvironment;

/** Process state a test starts from: Robolectric keeps statics between the tests of one class. */
public final class TestEnv {
    private TestEnv() {
    }

    /** A fresh environment over this test's application, as the Application's start makes it. */
    public static void reset() {
        try {
            Field instance = PrefsManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Nulling the private static instance stops a later test from reusing the previous
            // test's PrefsManager.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppEnvironment.init(RuntimeEnvironment.getApplication(), new ServiceLocator.InitCallback() {
            public void onInitSuccess() {
            }

            public void onInitFailure(Exception e) {
                // A failed initialisation fails the test at once instead of leaving it half set
                // up.
                throw new AssertionError(e);
            }
        });
    }

    /** The stand-in backend on the app's configured port, answering from dataDir. */
    public static StandInBackend startBackend(File dataDir) throws Exception {
        // The port comes from the debug config's server URI, so the app's own client reaches this
        // backend unchanged.
        return StandInBackend.start(DebugMode.getConfig().getServer().getBaseUri().getPort(), dataDir);
    }

    /** Registers a guest with the stand-in and keeps what it returns, as the welcome screen does. */
    public static RegisterResponse registerGuest() throws Exception {
        Device device = new Device();
        device.setDeviceKey(dE.\u02ca().\u02cb());
        // Sent through the app's ApiClient, so the request goes to the port that startBackend
        // listens on.
        RegisterResponse registered = ApiClient.getInstance().send(new RegisterAsGuestRequest(device), RegisterResponse.class);
        dE.\u02ca().\u02ca(registered.getRegisteredDeviceApiKey(), registered.getServerPublicKey());
        return registered;
    }
}
