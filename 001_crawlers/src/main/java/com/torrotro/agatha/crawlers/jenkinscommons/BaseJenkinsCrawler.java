/*
 * Base class for crawlers: it owns a configured ObjectMapper, the ingestion client built from that
 * mapper, and the job being crawled, and it offers helpers that crawl steps call back into.
 * crawlItem(resolver, crawler, job) stores the job before resolving the step. getEndpoint() and
 * sendCrawlerTaskMessage() therefore need a crawl to have started; before that the job field is
 * null. Every ingestion call goes through await, which turns timeouts, failures and interrupts
 * into CrawlerWorkException.
 */
package com.torrotro.agatha.crawlers.jenkinscommons;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApi;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobResult;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.shared.components.CrawlResolver;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.api.KnownArtefactRequestDescriptionVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crawler runs one pulled job: it resolves the crawl step for the job's message and runs it.
 * Follow-up messages and records go to the ingestion service for the job's data source.
 */
public abstract class BaseJenkinsCrawler {

    private static final Logger logger = LoggerFactory.getLogger(BaseJenkinsCrawler.class);
    /**
     * Wait limit for each call in await; a hung call fails the step after this many seconds.
     */
    private static final long TIMEOUT_SECONDS = 60;

    private final String pluginId;
    /**
     * Unknown JSON properties are ignored, so replies with extra fields still decode, and a Reader
     * field is written as a JSON string.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new SimpleModule().addSerializer(Reader.class, new ReaderAsTextSerializer()));
    private final IngestionApi ingestionApi;
    /**
     * Shared by every step of the current job. CrawlerExecutor builds a new crawler per message,
     * so this is not replaced in the middle of a job there.
     */
    private CrawlerJobWrapper job;

    protected BaseJenkinsCrawler(String pluginId) {
        this(pluginId, IngestionApiRestImpl::new);
    }

    /**
     * Field initialisers have already built the mapper at this point, so the provider gets the
     * same JSON settings the crawler uses.
     */
    protected BaseJenkinsCrawler(String pluginId, Function<ObjectMapper, IngestionApi> ingestionApiProvider) {
        this.pluginId = pluginId;
        this.ingestionApi = ingestionApiProvider.apply(mapper);
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public String getPluginId() {
        return pluginId;
    }

    public IngestionApi getIngestionApi() {
        return ingestionApi;
    }

    /**
     * The endpoint of the credentials the current job was delivered with.
     */
    public String getEndpoint() {
        return job.getDelivery().getCredentials().getEndpoint();
    }

    /**
     * Runs one job; the result tells whether it succeeded.
     */
    public CrawlerJobResult crawl(CrawlerJobWrapper crawlerJob) {
        // The abstract one-argument crawlItem is where a subclass picks its resolver; the
        // three-argument overload below does the shared work.
        return crawlItem(crawlerJob);
    }

    protected abstract CrawlerJobResult crawlItem(CrawlerJobWrapper crawlerJob);

    /**
     * The crawler is typed C so the resolver receives the concrete subclass. Any Exception from
     * resolving or executing the step becomes a failed result, so crawl does not throw when a step
     * fails.
     */
    protected <C extends BaseJenkinsCrawler> CrawlerJobResult crawlItem(CrawlResolver<C> resolver, C crawler,
                                                                        CrawlerJobWrapper crawlerJob) {
        this.job = crawlerJob;
        try {
            resolver.resolve(crawler, crawlerJob).execute();
            return CrawlerJobResult.success();
        } catch (Exception e) {
            return CrawlerJobResult.failure(e);
        }
    }

    /**
     * Pushes a follow-up message for the data source of the current job.
     */
    public void sendCrawlerTaskMessage(BaseCrawlerMessage message) throws CrawlerWorkException {
        logger.debug("Sending message [{}]", message.getDataKey());
        // The message goes to the current job's data source, and dlq is false. A failed or
        // timed-out push throws, which fails the step.
        await(ingestionApi.pushUMMessage(new PushCrawlerUMMessagesRequestVM()
                .setTenantId(AgathaConfiguration.getTenantId())
                .setPluginId(pluginId)
                .setNetworkId(AgathaConfiguration.getNetworkId())
                .setDataSourceId(job.getDelivery().getDataSourceId())
                .setDlq(false)
                .setMessages(List.of(message))));
    }

    /**
     * Answers artefact id to whether the ingestion service already holds it.
     */
    public Map<String, Boolean> getKnownArtefacts(List<KnownArtefactRequestDescriptionVM> artefacts,
                                                  String dataSourceId, DataSourceTypeEnum type)
            throws CrawlerWorkException {
        // Unlike sendCrawlerTaskMessage, the data source comes in as an argument instead of from
        // the current job, so this needs no job to be set.
        return await(ingestionApi.checkWhichUMArtefactsAreKnown(new CheckWhichUMArtefactsAreKnownRequestVM()
                .setTenantId(AgathaConfiguration.getTenantId())
                .setPluginId(pluginId)
                .setDataSourceId(dataSourceId)
                .setType(type)
                .setArtefacts(artefacts))).getArtefacts();
    }

    /**
     * Copies tenant, metadata, plugin id and data source details into a new message of the class.
     */
    public <V extends BaseCrawlerMessage> V generateNewMessage(Class<V> klass, BaseCrawlerMessage oldMessage)
            throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor. The data key and any subclass fields are
        // left unset for the caller to fill.
        V object = klass.newInstance();
        object.setTenantId(oldMessage.getTenantId());
        object.setMetadata(oldMessage.getMetadata());
        object.setPluginId(oldMessage.getPluginId());
        object.setDataSourceDetails(oldMessage.getDataSourceDetails());
        return object;
    }

    public <V extends JenkinsJobMessage> V generateNewMessage(Class<V> klass, JenkinsJobMessage oldMessage)
            throws IllegalAccessException, InstantiationException {
        // The cast selects the BaseCrawlerMessage overload; without it this call would pick itself
        // again and recurse without end.
        return generateNewMessage(klass, (BaseCrawlerMessage) oldMessage);
    }

    /**
     * Waits for a call, failing the step when it fails or takes more than a minute.
     */
    public static <X> X await(CompletionStage<X> stage) throws CrawlerWorkException {
        try {
            // toCompletableFuture lets a plain CompletionStage be waited on with a time limit. A
            // TimeoutException or ExecutionException falls into the second catch.
            return stage.toCompletableFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible, so CrawlerExecutor's loop stops after this step fails.
            Thread.currentThread().interrupt();
            throw new CrawlerWorkException(e);
        } catch (Exception e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Writes a Reader, such as a build's console output, as its text.
     */
    private static class ReaderAsTextSerializer extends StdSerializer<Reader> {
        ReaderAsTextSerializer() {
            super(Reader.class);
        }

        @Override
        public void serialize(Reader reader, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Reads the whole stream into memory and then writes it as one JSON string; closing
            // the Reader is left to its owner.
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            gen.writeString(text.toString());
        }
    }
}
