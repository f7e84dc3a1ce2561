/*
 * Empty message type that PluginInterface.probe maps handlers on.
 */
package com.torrotro.impact.wave.scripting;

import com.torrotro.impact.api.BaseCrawlerMessage;

public class Probe extends BaseCrawlerMessage<Probe> {}
