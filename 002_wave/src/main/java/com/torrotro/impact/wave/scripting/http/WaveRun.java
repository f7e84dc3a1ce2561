/*
 * Run subtype holding one mutable CrawlerMessageWithCredentials per run, reached through
 * WaveContext. It is null until set.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.scripting.engine.ComputingGraphBase;
import com.torrotro.impact.wave.scripting.engine.Run;

public class WaveRun extends Run {
    private CrawlerMessageWithCredentials crawlerMessageWithCredentials;

    public WaveRun(ComputingGraphBase computingGraph) {
        super(computingGraph);
    }

    public CrawlerMessageWithCredentials getCrawlerMessageWithCredentials() {
        return crawlerMessageWithCredentials;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public WaveRun setCrawlerMessageWithCredentials(CrawlerMessageWithCredentials crawlerMessageWithCredentials) {
        this.crawlerMessageWithCredentials = crawlerMessageWithCredentials;
        return this;
    }
}
