package com.torrotro.agatha.crawlers.jenkins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.CrawlerExecutor;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.jenkins.components.JenkinsConstants;
import com.torrotro.agatha.crawlers.jenkins.components.JenkinsCrawlResolverImpl;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.CrawlResolver;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jenkins Crawler
 * <p>
 * This Crawler allows ingestion of data from Jenkins.
 */
public class JenkinsCrawler extends BaseJenkinsCrawler {

    private static final Logger logger = LoggerFactory.getLogger(JenkinsCrawler.class);
    /**
     * One resolver per crawler instance; it carries the factory that maps message data keys to
     * crawl services.
     */
    private final CrawlResolver<JenkinsCrawler> crawlResolver = new JenkinsCrawlResolverImpl<>();

    /**
     * Constructor using default IngestionApi ctor and JenkinsPlugin as pluginId
     */
    public JenkinsCrawler() {
        super(JenkinsConstants.PLUGIN_ID);
    }

    /**
     * Constructor setting ingestionApiProvider.
     *
     * @param ingestionApiProvider to set value into ingestionApiProvider
     */
    public JenkinsCrawler(Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        // Lets callers, for example tests, supply how the IngestionApi is built from the mapper.
        super(JenkinsConstants.PLUGIN_ID, ingestionApiProvider);
    }

    /**
     * crawl Item.
     *
     * @param crawlerJob the job to crawl
     */
    protected CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob) {
        // Delegates to the base class, handing it this crawler's resolver so Jenkins-specific
        // services are chosen.
        return crawlItem(crawlResolver, this, crawlerJob);
    }

    /**
     * Generate new message of the given type
     *
     * @param klass      Class type of the new message
     * @param oldMessage the base old message
     * @param <V>        type of the new message
     * @return return new created message
     * @throws IllegalAccessException thrown in case of ingestor could not get access to message data
     * @throws InstantiationException Thrown in case of ingesting could not instantiate message from the given class
     */
    @Override
    public <V extends JenkinsJobMessage> V generateNewMessage(Class<V> klass, JenkinsJobMessage oldMessage)
            throws IllegalAccessException, InstantiationException {
        // The base copy is extended with the Jenkins fields below, so a derived message keeps
        // pointing at the same server, job URL and job name.
        V object = super.generateNewMessage(klass, oldMessage);
        object.setBaseUrl(oldMessage.getBaseUrl());
        object.setUrl(oldMessage.getUrl());
        object.setName(oldMessage.getName());
        return object;
    }

    /**
     * Java execution entry point
     *
     * @param args command line attributes
     */
    public static void main(String[] args) {
        // Any uncaught exception on any thread is only logged with its stack trace, so a failing
        // worker thread leaves a log entry rather than a silent death.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error(e.getMessage(), e));
        // The executor receives a constructor reference, so it builds each crawler instance itself
        // through the no-argument constructor.
        new CrawlerExecutor(JenkinsCrawler::new).execute();
    }
}
