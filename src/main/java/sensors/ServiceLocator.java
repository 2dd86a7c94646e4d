/*
 * Non-instantiable holder of the callback that reports either initialisation success or the
 * failing exception.
 */
package sensors;

/**
 * Callbacks of AppEnvironment.init.
 */
public final class ServiceLocator {
    private ServiceLocator() {
    }

    public interface InitCallback {
        void onInitSuccess();

        void onInitFailure(Exception e);
    }
}
