package sensors;

import java.lang.reflect.Field;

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
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppEnvironment.init(RuntimeEnvironment.getApplication(), new ServiceLocator.InitCallback() {
            public void onInitSuccess() {
            }

            public void onInitFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
