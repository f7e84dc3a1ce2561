/*
 * Shared string identifiers for the Jenkins plugin and build type, each versioned.
 */
package com.torrotro.agatha.crawlers.jenkins.components;

public interface JenkinsConstants {
    String PLUGIN_ID = "JenkinsPlugin";
    String PLUGIN_VERSION = "v1";
    String BUILD_TYPE = "BUILD";
    String BUILD_TYPE_VERSION = "v1";
}
