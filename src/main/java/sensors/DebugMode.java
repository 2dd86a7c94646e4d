/*
 * Holds the running environment and the server configuration. The environment defaults to LIVE
 * until setEnvironmentName picks another. The server config is loaded lazily from assets on the
 * first getConfig, so AppEnvironment must be initialised before that call. After that the config
 * is cached for the life of the process.
 */
package sensors;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The environment the app runs in (assets/config.properties key "env") and the server it talks to
 * (key "server"). Every environment but LIVE is a debug one.
 */
public final class DebugMode {

    public enum Environment {
        LIVE, QA, DEV
    }

    public static int level = 3;

    private static final DebugMode instance = new DebugMode();
    /**
     * Cached after the first load, including a load where the file could not be read.
     */
    private static ServerConfig config;

    private Environment environment = Environment.LIVE;

    public static DebugMode getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        // A static shortcut that reads the singleton's current environment.
        return instance.environment != Environment.LIVE;
    }

    /**
     * A null or unknown name leaves the environment LIVE.
     */
    public void setEnvironmentName(String name) {
        // Reset first, so a bad name cannot keep an earlier environment.
        environment = Environment.LIVE;
        if (name != null) {
            for (Environment e : Environment.values()) {
                // Matching ignores surrounding spaces and letter case, so " qa " selects QA;
                // Locale.US keeps the case mapping the same on every device locale.
                if (e.name().equals(name.trim().toUpperCase(Locale.US))) {
                    environment = e;
                }
            }
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Read once from the app's assets on first use.
     */
    public static synchronized ServerConfig getConfig() {
        // Synchronized so that concurrent first calls load the file only once.
        if (config == null) {
            Properties properties = new Properties();
            try {
                InputStream in = AppEnvironment.getInstance().getContext().getAssets().open("config.properties");
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // The failure is logged, not thrown, and the config below is still built and
                // cached, so there is no retry.
                Logger.error("config.properties unreadable", e);
            }
            // A missing "server" key falls back to the default given here.
            config = new ServerConfig(Uri.parse(properties.getProperty("server", "")));
        }
        return config;
    }

    public ServerConfig getServerConfig() {
        return getConfig();
    }

    /**
     * The server's base address, reached as getServer().getBaseUri(), getBaseUrl() or getServerUrl().
     */
    public static final class ServerConfig {
        /**
         * All three getters return this same Uri.
         */
        private final Uri baseUri;

        ServerConfig(Uri baseUri) {
            this.baseUri = baseUri;
        }

        public ServerConfig getServer() {
            return this;
        }

        public Uri getBaseUri() {
            return baseUri;
        }

        public Uri getBaseUrl() {
            return baseUri;
        }

        public Uri getServerUrl() {
            return baseUri;
        }
    }
}
