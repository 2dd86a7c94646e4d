/*
 * Checks four paths a device needs: the key string from one dE instance must equal a fresh
 * instance's, and that instance must return a message BackendCrypto encrypted for it. A feed row
 * passed through the two fa calls must come back equal while differing in between. An artifact
 * wrapped into an upload body must open with the server's private key, and ApkInfo must hash and
 * size a file. Every test starts from TestEnv.reset(), so none may rely on what another left
 * behind.
 */
package o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belnovia.viaprotect.model.BackendCrypto;
import com.belnovia.viaprotect.model.EncryptedArtifactWrapper;
import com.belnovia.viaprotect.model.request.ArtifactRequest;
import com.belnovia.viaprotect.model.sensor.ApkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import sensors.AppEnvironment;
import sensors.PrefsManager;
import sensors.TestEnv;

/** Device keys, the report message, the feed rows and the artifact upload share one scheme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceCryptoTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    @Test
    public void deviceKeyIsKeptAndDecryptsMessagesForIt() throws Exception {
        String deviceKey = new dE().\u02cb();
        // a fresh holder, as after a process restart, reads the same key pair back
        dE restarted = new dE();
        assertEquals(deviceKey, restarted.\u02cb());
        String json = "{\"reports\":[{\"id\":\"mobile.report.securityfeed\"}]}";
        // The message is encrypted for the key string the first instance returned and must come
        // back unchanged through the second instance.
        assertEquals(json, restarted.\u02ca(BackendCrypto.encryptMessage(json, deviceKey)));
    }

    @Test
    public void feedRowRoundTrips() throws Exception {
        String row = "{\"id\":\"n1\",\"title\":\"Open Wi-Fi\"}";
        String stored = fa.\u02ca(row);
        // The intermediate form must differ from the input, so a pass-through would fail here even
        // though the round trip below holds.
        assertNotEquals(row, stored);
        assertEquals(row, fa.\u02cb(stored));
    }

    @Test
    public void wrappedArtifactOpensWithTheServerKey() throws Exception {
        KeyPair server = BackendCrypto.newServerKeys();
        // Needed before wrapping: the assertion after it shows the API key id lands in
        // PrefsManager, and the artifact below is expected to open with the matching private key.
        dE.\u02ca().\u02ca("api-key-1", BackendCrypto.publicKeyText(server));
        assertTrue(PrefsManager.getInstance().hasApkKeyId());

        String artifact = "{\"sensorId\":\"deviceInfo\",\"data\":{\"model\":\"x\"}}";
        File file = File.createTempFile("artifact", ".bin");
        // The returned ephemeral key and the written file must be handed to fromFile together to
        // rebuild the wrapper that ArtifactRequest turns into the upload body.
        String ephemeralKey = EncryptedArtifactWrapper.encryptToFile(artifact, file);
        EncryptedArtifactWrapper wrapper = EncryptedArtifactWrapper.fromFile(ephemeralKey, file.getPath());
        String body = new ArtifactRequest(wrapper).getPayload();
        assertEquals(artifact, BackendCrypto.decryptArtifact(body, server.getPrivate()));
    }

    @Test
    public void apkHashNeedsNoRegisteredProvider() throws Throwable {
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), "abc".getBytes("UTF-8"));
        ApkInfo info = new ApkInfo(apk.getPath(), "com.example");
        info.calcSHAandFileSize();
        String json = AppEnvironment.getInstance().getSerializer().serialize(info);
        // Three bytes are written, and the JSON must carry their 40-hex-digit digest under hash.
        assertTrue(json.contains("\"hash\":\"a9993e364706816aba3e25717850c26c9cd0d89d\""));
        // The size is in mebibytes: 3 / 1048576 is exactly 2.86102294921875E-6, and the serializer
        // must write that double the same way Java string concatenation does, since that is how
        // the expected text is built.
        assertTrue(json, json.contains("\"fileSize\":" + 3 / (1024.0 * 1024)));
    }
}
