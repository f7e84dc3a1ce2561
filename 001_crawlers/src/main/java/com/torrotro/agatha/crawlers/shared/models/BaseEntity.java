package com.torrotro.agatha.crawlers.shared.models;

/**
 * Base of the crawled entities.
 */
public class BaseEntity {
}
