package com.torrotro.impact.api;

/**
 * Answer to a data push; it carries nothing the crawlers read.
 */
public class PushCrawlerUMDataResponseVM {
}
