package com.torrotro.impact.wave;

import com.torrotro.impact.api.CrawlerMessageWithCredentials;

/**
 * A crawler message with credentials that carries nothing of its own.
 */
public class EmptyAction extends CrawlerMessageWithCredentials {
}
