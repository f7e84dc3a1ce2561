/*
 * Serves the crawler settings as static getters over the "agatha" config section, which is read
 * once and reused. Each getter is a plain lookup in that loaded tree, so values stay fixed while
 * the process runs.
 */
package com.torrotro.agatha;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * Settings from application.conf; each one can be overridden by the environment variable named
 * there.
 */
public class AgathaConfiguration {

    /**
     * Loaded when the class is first used. A missing "agatha" section fails that initialisation,
     * and a missing or mistyped key makes its getter throw instead of returning a default.
     */
    private static final Config config = ConfigFactory.load().getConfig("agatha");

    private AgathaConfiguration() {
    }

    public static String getIngestionRestHost() {
        return config.getString("ingestion-rest-host");
    }

    public static int getIngestionRestPort() {
        return config.getInt("ingestion-rest-port");
    }

    public static String getDefaultApiUsername() {
        return config.getString("default-api-username");
    }

    public static String getDefaultApiPassword() {
        return config.getString("default-api-password");
    }

    public static String getTenantId() {
        return config.getString("tenant-id");
    }

    public static String getNetworkId() {
        return config.getString("network-id");
    }

    public static String pluginScriptsFolder() {
        return config.getString("plugin-scripts-folder");
    }
}
