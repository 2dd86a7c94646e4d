package com.belnovia.viaprotect.agent;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.belnovia.viaprotect.android.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's manifest and resources reach Robolectric through the build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildPipelineTest {

    @Test
    public void appResourcesLoadFromTheAppManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.belnovia.viaprotect.android.agent", app.getPackageName());
        assertEquals("ViaProtect", app.getString(R.string.app_name));
    }
}
