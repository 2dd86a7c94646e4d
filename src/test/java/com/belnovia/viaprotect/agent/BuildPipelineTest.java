package com.belnovia.viaprotect.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belnovia.viaprotect.android.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's manifest and resources reach Robolectric through the build. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void appResourcesLoadFromTheAppManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.belnovia.viaprotect.android.agent", app.getPackageName());
        assertEquals("ViaProtect", app.getString(R.string.app_name));
        assertTrue(app instanceof ViaProtectAgentApplication);
    }
}
