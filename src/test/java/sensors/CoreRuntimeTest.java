/*
 * Checks that values stored through PrefsManager, or through Android's default shared preferences,
 * read back unchanged. It also checks that a sensor config survives the JSON mapper, preference
 * storage and a Parcel. Stopwatch, PowerProfileReader and the SerializedField key override must
 * behave as callers expect. Each test starts from TestEnv.reset(), so any default asserted before
 * a write is the default of a cleared store.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.belnovia.viaprotect.model.SensorConfig;
import com.belnovia.viaprotect.model.reponse.SensorConfigResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/** What the callers store and map comes back as they read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreRuntimeTest {

    /**
     * Holds one upload rule set and one sensor; 3600, 900 and the string param each sit at a
     * different level of nesting, so each level is checked after storage.
     */
    private static final String CONFIG = "{\"globals\":{\"upload\":{\"allowCellularData\":false,"
            + "\"batching\":{\"enabled\":true,\"frequency\":3600,\"suspendOnLowBattery\":true}}},"
            + "\"sensors\":[{\"sensorId\":\"netstat\",\"actionId\":\"ACTION_SEND_DATA_TO_SERVER\","
            + "\"schedule\":{\"now\":true,\"interval\":900},\"params\":{\"listener-enable\":\"true\"}}]}";

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    @Test
    public void preferencesAreTheDefaultOnesTheSettingsScreenWrites() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_HIDE_NOTIFICATIONS", true).commit();
        // PrefsManager must read the same default preferences file that the settings screen
        // writes, or this flag set directly would not be seen.
        assertTrue(PrefsManager.getInstance().getBoolean("PREF_HIDE_NOTIFICATIONS", false));
    }

    @Test
    public void cellularRuleIsReadAsStored() {
        PrefsManager prefs = PrefsManager.getInstance();
        // With nothing stored, cellular data counts as allowed.
        assertTrue(prefs.isCellularDataAllowed());
        prefs.setCellularConfig(false);
        assertFalse(prefs.isCellularDataAllowed());
    }

    @Test
    public void welcomeIsSkippedOnlyWhenRegistered() {
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.setSkipWelcome(true);
        // The skip flag alone is not enough; an APK key id must also be stored before the welcome
        // screen is skipped.
        assertFalse(prefs.shouldSkipWelcome());
        prefs.setApkKeyId("key");
        assertTrue(prefs.shouldSkipWelcome());
    }

    @Test
    public void sensorConfigRoundTripsThroughTheMapperAndParcel() {
        SensorConfigResponse config = AppEnvironment.getInstance().getJsonParser().fromJson(CONFIG, SensorConfigResponse.class);
        PrefsManager.getInstance().setSensorConfig(config);
        SensorConfigResponse stored = PrefsManager.getInstance().getSensorConfig();
        assertFalse(stored.getConfig().getUploadConfig().isAllowCellularData());
        // Reading back through getSensorConfig shows the nested globals survive storage, not just
        // the first parse.
        assertEquals(3600, stored.getConfig().getUploadConfig().getBatching().getFrequency());
        SensorConfig sensor = stored.getSensors().get(0);
        assertEquals(900, sensor.getSchedule().getInterval());

        Parcel parcel = Parcel.obtain();
        sensor.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound for CREATOR to read from the
        // first byte.
        parcel.setDataPosition(0);
        SensorConfig copy = SensorConfig.CREATOR.createFromParcel(parcel);
        // The params come back as a Bundle of strings, so "true" stays a string.
        assertEquals("true", copy.getSensorParamsAsBundle().getString("listener-enable"));
        assertTrue(copy.getSchedule().isNow());
    }

    @Test
    public void stopwatchTimeInAHalfHourZoneAndGpsPowerReadTrue() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // 75250 ms is 1 min, 15 s and 250 ms. Formatted as a local clock time in this +05:30
            // zone, it would read 31:15:250, so the expected text requires elapsed time to be
            // formatted without the zone.
            assertEquals("01:15:250", Stopwatch.formatTime(75250));
        } finally {
            // Restored even when the assertion fails, so later tests keep the original zone.
            TimeZone.setDefault(zone);
        }
        PowerProfileReader reader = new PowerProfileReader(RuntimeEnvironment.getApplication());
        double gps = 0;
        for (String component : PowerProfileReader.POWER_COMPONENTS) {
            // The last component whose name starts with gps wins, and its average power must be
            // positive.
            if (component.startsWith("gps")) gps = reader.getAveragePower(component);
        }
        assertTrue(gps > 0);
    }

    @Test
    public void serializedFieldNamesTheKey() {
        // The annotation's name replaces the field name as the JSON key.
        assertEquals("{\"dest-port\":443}", new JsonParser().toJson(new Port()));
    }

    static class Port {
        @SerializedField(name = "dest-port")
        int port = 443;
    }
}
