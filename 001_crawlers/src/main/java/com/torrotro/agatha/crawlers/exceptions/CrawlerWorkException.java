package com.torrotro.agatha.crawlers.exceptions;

/**
 * A crawl step failed; the job that ran it fails.
 */
public class CrawlerWorkException extends Exception {

    public CrawlerWorkException(String message) {
        super(message);
    }

    /**
     * Lets await() report failed calls, timeouts and interruptions as one checked type.
     */
    public CrawlerWorkException(Throwable cause) {
        super(cause);
    }
}
