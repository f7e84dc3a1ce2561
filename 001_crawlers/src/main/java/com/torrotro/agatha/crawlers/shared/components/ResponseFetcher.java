/*
 * Fetches pages with blocking GETs. get() waits through BaseJenkinsCrawler.await, so each fetch
 * fails after at most a minute. The three public methods turn the body into a parsed entity plus
 * its text, raw text only, or a character stream.
 */
package com.torrotro.agatha.crawlers.shared.components;

import akka.http.javadsl.model.HttpRequest;
import akka.util.ByteString;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.api.HttpClientUtils;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * GETs the pages a crawl step reads.
 */
public class ResponseFetcher {

    private final ObjectMapper mapper;

    public ResponseFetcher(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public <E> CrawledDataWrappedResponse<E> fetchEntity(Class<E> klass, String url) throws CrawlerWorkException {
        // The raw text is kept next to the parsed entity. A body that does not map to klass
        // becomes a CrawlerWorkException.
        String content = get(url).utf8String();
        try {
            return new CrawledDataWrappedResponse<>(mapper.readValue(content, klass), content);
        } catch (IOException e) {
            throw new CrawlerWorkException(e);
        }
    }

    public <E> CrawledDataWrappedResponse<E> fetchContent(String url) throws CrawlerWorkException {
        return new CrawledDataWrappedResponse<>(null, get(url).utf8String());
    }

    public Reader responseAsStream(String url) throws CrawlerWorkException {
        // get() has already received the whole body; this only decodes it as UTF-8 while it is
        // read.
        return new InputStreamReader(get(url).iterator().asInputStream(), StandardCharsets.UTF_8);
    }

    private ByteString get(String url) throws CrawlerWorkException {
        return BaseJenkinsCrawler.await(HttpClientUtils.requestExpectingSuccess(HttpRequest.GET(url)));
    }
}
