package com.torrotro.agatha.crawlers.shared.components;

/**
 * What a crawl step fetched: the parsed entity, the raw content, or neither.
 */
public class CrawledDataWrappedResponse<R> {

    private final R entity;
    /**
     * The raw body text. The entity is null when only the content was fetched.
     */
    private final String content;

    public CrawledDataWrappedResponse(R entity, String content) {
        this.entity = entity;
        this.content = content;
    }

    /**
     * Both fields are null. For a step that fetched nothing.
     */
    public static <R> CrawledDataWrappedResponse<R> emptyResponse() {
        return new CrawledDataWrappedResponse<>(null, null);
    }

    public R getEntity() {
        return entity;
    }

    public String getContent() {
        return content;
    }
}
