package com.torrotro.agatha.crawlers.messages;

/**
 * Whether a job succeeded, and the error when it did not.
 */
public class CrawlerJobResult {

    /**
     * Null exactly when the job succeeded.
     */
    private final Throwable error;

    private CrawlerJobResult(Throwable error) {
        this.error = error;
    }

    public static CrawlerJobResult success() {
        return new CrawlerJobResult(null);
    }

    /**
     * Passing null makes the result count as a success.
     */
    public static CrawlerJobResult failure(Throwable error) {
        return new CrawlerJobResult(error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }
}
