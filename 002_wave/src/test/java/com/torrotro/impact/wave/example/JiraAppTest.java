/*
 * Starts the stubs and a fresh scripts folder, runs the example app's main on a daemon thread and
 * sends one launch; once that launch is acked, the current graph is expected to belong to
 * WavePlugin.
 */
package com.torrotro.impact.wave.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.impact.wave.WaveStubs;
import com.torrotro.impact.wave.scripting.PluginInterface;

import org.junit.jupiter.api.Test;

class JiraAppTest {

    @Test
    void jiraAppLoadsItsScriptsAndProcessesPulledMessages() throws Exception {
        WaveStubs.start();
        WaveStubs.scriptsFolder(AgathaConfiguration.pluginScriptsFolder());
        WaveStubs.startMain(() -> {
            JiraApp.main(new String[0]);
            return null;
        });
        WaveStubs.enqueue("{\"launch\": true}");
        WaveStubs.awaitState(s -> WaveStubs.find(s, "acked", "/entry/message/launch", "true") != null);
        assertEquals("WavePlugin", PluginInterface.getCurrentComputingGraph().getPluginId());
    }
}
