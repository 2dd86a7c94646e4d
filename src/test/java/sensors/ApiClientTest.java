/*
 * Runs the app's registration, feed page and report-list requests through ApiClient against a
 * StandInBackend that serves the files in stubs/backend-data. The backend starts on the first test
 * and stops once after the class, so all tests share its record of registered devices. The
 * register helper builds a Device from the build fields and the dE key, and sends a guest or a
 * normal request depending on whether an email is given. The report-list test registers as a guest
 * before fetching, and reads its expected data from the same file the backend serves.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.belnovia.viaprotect.model.Device;
import com.belnovia.viaprotect.model.MessageProtos.Messages;
import com.belnovia.viaprotect.model.ReportItem;
import com.belnovia.viaprotect.model.reponse.NotificationsReportResponse;
import com.belnovia.viaprotect.model.reponse.RegisterResponse;
import com.belnovia.viaprotect.model.reponse.ReportListResponse;
import com.belnovia.viaprotect.model.request.NotificationsReportRequest;
import com.belnovia.viaprotect.model.request.RegisterAsGuestRequest;
import com.belnovia.viaprotect.model.request.RegisterRequest;
import com.belnovia.viaprotect.model.request.ReportListRequest;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import o.dE;

/** The app's own requests against the stand-in backend on the configured loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {

    /**
     * Resolved against the working directory the tests run in, and read again below to build
     * expected values.
     */
    private static final File DATA = new File("stubs/backend-data");
    private static StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        // Started lazily and kept in a static field, so it runs once per class rather than once
        // per test.
        if (backend == null) {
            backend = TestEnv.startBackend(DATA);
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // Cleared so that a later setUp in the same class loader starts a new backend instead of
        // reusing the stopped one.
        backend = null;
    }

    private static RegisterResponse register(String email, String authCode) throws Exception {
        Device device = new Device();
        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        device.setDeviceKey(dE.\u02ca().\u02cb());
        device.setUserId(email);
        device.setAuthCode(authCode);
        // A null email selects the guest request; otherwise the email goes in as user id, along
        // with the optional auth code.
        RegisterRequest request = email == null ? new RegisterAsGuestRequest(device) : new RegisterRequest(device);
        return (RegisterResponse) ApiClient.getInstance().send(request, RegisterResponse.class);
    }

    @Test
    public void teamDomainGets409WithItsTeamsThenRegistersWithTheChosenCode() throws Exception {
        // Without an auth code, an email in a team's domain gets 409 and a list of teams to choose
        // from.
        RegisterResponse conflict = register("ann@acme.test", null);
        assertEquals(409, conflict.getCode());
        assertEquals("Acme Head Office", conflict.getTeams().get(1).getName());

        // The second team's auth code is sent back, and the backend records the device under the
        // returned API key with that team's name.
        RegisterResponse done = register("ann@acme.test", conflict.getTeams().get(1).getAuthCode());
        assertTrue(done.isSuccessful());
        JsonObject device = backend.devices().get(done.getRegisteredDeviceApiKey());
        assertEquals("Acme Head Office", device.get("team").getAsString());
        assertTrue(done.getServerPublicKey().length() > 0);
    }

    @Test
    public void feedPageComesThroughItsPath() throws Exception {
        String url = new NotificationsReportRequest(2, 2).getTargetUrl();
        // The URL must be built on the configured port 18089, with the notifications path and a
        // query string.
        assertTrue(url, url.contains(":18089/mobile/report/notifications?"));
        NotificationsReportResponse page = (NotificationsReportResponse) ApiClient.getInstance()
                .request(url, NotificationsReportResponse.class, new HashMap<String, String>());
        assertEquals(200, page.getCode());
        assertEquals(4, page.total);
        assertEquals("n-1003", page.getNotifcations().get(0).id);
        assertEquals("No screen lock", page.getNotifcations().get(1).title);
    }

    @Test
    public void reportListDecryptsToTheStandInData() throws Exception {
        register(null, null);
        Messages messages = ApiClient.getInstance().fetchMessages(new ReportListRequest().getTargetUrl());
        // The first message goes back through the same dE instance whose key was sent at
        // registration, and the result is parsed as a report list.
        String json = dE.\u02ca().\u02ca(messages.getMessage(0));
        List<ReportItem> reports = AppEnvironment.getInstance().getJsonParser()
                .fromJson(json, ReportListResponse.class).getReports();
        ReportListResponse data = AppEnvironment.getInstance().getJsonParser().fromJson(
                new String(Files.readAllBytes(new File(DATA, "reports.json").toPath()), "UTF-8"), ReportListResponse.class);
        assertEquals(data.getReports().size(), reports.size());
        assertEquals("mobile.report.network.organizations", reports.get(1).id);
        assertEquals(data.getReports().get(2).url, reports.get(2).url);
    }
}
