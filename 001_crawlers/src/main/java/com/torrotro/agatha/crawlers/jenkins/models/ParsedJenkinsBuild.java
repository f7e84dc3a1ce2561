/*
 * Holds one Jenkins build parsed twice from the same JSON. The generic map keeps every field, and
 * the typed JenkinsBuild has its id computed during construction. Console output is attached later
 * through the setter.
 */
package com.torrotro.agatha.crawlers.jenkins.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

public class ParsedJenkinsBuild extends BaseEntity {

    private final JenkinsBuild parsedData;
    private final Map<String, Object> rawData;
    private Reader consoleOutput;

    public ParsedJenkinsBuild(ObjectMapper mapper, String jsonString, String baseUrl) throws IOException, CrawlerWorkException {
        this.rawData = mapper.readValue(jsonString, Map.class);
        parsedData = mapper.readValue(jsonString, JenkinsBuild.class);
        // The base URL is not bound from JSON, so it must be set before validateUrl, which throws
        // when it is missing.
        parsedData.setBaseUrl(baseUrl);
        parsedData.validateUrl();
    }

    public JenkinsBuild getParsedData() {
        return parsedData;
    }

    public Map<String, Object> getRawData() {
        return rawData;
    }

    public Reader getConsoleOutput() {
        return consoleOutput;
    }

    public void setConsoleOutput(Reader consoleOutput) {
        this.consoleOutput = consoleOutput;
    }

}
