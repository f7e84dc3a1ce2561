/*
 * Empty message type that PluginInterface.launch maps handlers on.
 */
package com.torrotro.impact.wave.scripting;

import com.torrotro.impact.api.BaseCrawlerMessage;

public class Launch extends BaseCrawlerMessage<Launch> {
}
