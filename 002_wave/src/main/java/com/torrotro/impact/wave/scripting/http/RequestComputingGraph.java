/*
 * Turns each incoming crawler message into a typed script message and tracks it through chained
 * stages until it is acked, nacked, requeued or reported as a failed probe. The mapping built in
 * buildComplete converts the message and emits it together with four init signals that open one
 * reducer per stage. The stages finish in order: messages (emitting NoMoreMessages with the
 * collected raw data), then data (NoMoreData), then context keys (NoMoreContextKeys), then the ack
 * reducer, which sends the ack. Separate reducers turn script errors into status pushes or
 * requeues and forward script log lines. The builder methods return API wrappers that fill tenant,
 * plugin and data source fields before calling the ingestion API.
 */
package com.torrotro.impact.wave.scripting.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.agatha.logging.AgathaLogger;
import com.torrotro.impact.api.AckUmMessagesVM;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownRequestVM;
import com.torrotro.impact.api.CheckWhichUMArtefactsAreKnownResponseVM;
import com.torrotro.impact.api.CrawlerDataSourceDetails;
import com.torrotro.impact.api.CrawlerJobMetadata;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.api.CrawlerProbeResultVM;
import com.torrotro.impact.api.ProbeResultMetadataVM;
import com.torrotro.impact.api.PushCrawlerUMDataHelper;
import com.torrotro.impact.api.PushCrawlerUMDataResponseVM;
import com.torrotro.impact.api.PushCrawlerUMMessagesRequestVM;
import com.torrotro.impact.api.PushProbeUMStatusRequestVM;
import com.torrotro.impact.api.SetContextKeyRequest;
import com.torrotro.impact.wave.WaveActionResult;
import com.torrotro.impact.wave.WaveSystem;
import com.torrotro.impact.wave.ingestion_api.exceptions.DataIngestionLoggingExceptionHandler;
import com.torrotro.impact.wave.scripting.Launch;
import com.torrotro.impact.wave.scripting.PluginInterface;
import com.torrotro.impact.wave.scripting.Probe;
import com.torrotro.impact.wave.scripting.engine.ComputingGraphBase;
import com.torrotro.impact.wave.scripting.engine.Element;
import com.torrotro.impact.wave.scripting.engine.ErrorMessage;
import com.torrotro.impact.wave.scripting.engine.LogMessage;
import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.http.signals.ContextKeysSent;
import com.torrotro.impact.wave.scripting.http.signals.DataSent;
import com.torrotro.impact.wave.scripting.http.signals.Finish;
import com.torrotro.impact.wave.scripting.http.signals.InitAckOrNackReducer;
import com.torrotro.impact.wave.scripting.http.signals.InitContextKeyReducer;
import com.torrotro.impact.wave.scripting.http.signals.InitDataReducer;
import com.torrotro.impact.wave.scripting.http.signals.InitMessageReducer;
import com.torrotro.impact.wave.scripting.http.signals.MessagesSent;
import com.torrotro.impact.wave.scripting.http.signals.NoMoreContextKeys;
import com.torrotro.impact.wave.scripting.http.signals.NoMoreData;
import com.torrotro.impact.wave.scripting.http.signals.NoMoreMessages;
import com.torrotro.impact.wave.scripting.http.signals.OverrideAckOrNackAction;
import com.torrotro.impact.wave.scripting.http.signals.RawData;
import com.torrotro.impact.wave.scripting.um.Other;
import com.torrotro.impact.wave.scripting.um.UmModel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestComputingGraph extends ComputingGraphBase<RequestComputingGraph, WaveContext> {

    private static final Logger logger = LoggerFactory.getLogger(RequestComputingGraph.class);

    private final WaveSystem waveSystem;
    private final IngestionApiAsync ingestionApi;
    private final AgathaLogger agathaLogger;
    private final ObjectMapper objectMapper;
    /**
     * Sent as the plugin id in every request built here; it stays empty until setPluginId is
     * called.
     */
    private String pluginId = "";
    /**
     * Captured from the constructing thread; buildComplete's mapping uses it to load the class
     * named by a message's data key.
     */
    private ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    public RequestComputingGraph(WaveSystem waveSystem, IngestionApiAsync ingestionApi, AgathaLogger agathaLogger, ObjectMapper objectMapper) {
        this.waveSystem = waveSystem;
        this.ingestionApi = ingestionApi;
        this.agathaLogger = agathaLogger;
        this.objectMapper = objectMapper;

        // Collects every RawData for one message; when the stream finishes, the whole list rides
        // on the NoMoreMessages signal so pushData can attach it to a model.
        reduce(RawData.class, MessagesSent.class, InitMessageReducer.class).into(NoMoreMessages.class).via(stream -> {
            List<RawData> rawData = new ArrayList<>();
            stream.get(rawData::add);
            stream.onFinish(() -> stream.emit(new NoMoreMessages().setRawData(rawData)));
        });
        reduce(DataSent.class, InitDataReducer.class).into(NoMoreData.class).via(stream -> {
            stream.onFinish(() -> stream.emit(new NoMoreData()));
        });
        reduce(ContextKeysSent.class, InitContextKeyReducer.class).into(NoMoreContextKeys.class).via(stream -> {
            stream.onFinish(() -> stream.emit(new NoMoreContextKeys()));
        });
        // The ack stage also takes NoMoreContextKeys, so the ack cannot finish before the context
        // key stage has ended; the bucket is keyed by the crawler message.
        reduce(OverrideAckOrNackAction.class, InitAckOrNackReducer.class, NoMoreContextKeys.class)
                .by(CrawlerMessageWithCredentials.class, (input) -> input)
                .into(Finish.class).via(stream -> {
            // Defaults to ACK, and each override replaces the value, so the last override wins;
            // for example NACK then ACK acks the message.
            WaveActionResult.AckOrNack[] action = {WaveActionResult.AckOrNack.ACK};
            stream.get((input) -> action[0] = input.getAction());
            stream.onFinish(() -> {
                // NONE sends nothing, which leaves the message unacknowledged by this graph.
                if (action[0] == WaveActionResult.AckOrNack.NONE)
                    return CompletableFuture.completedFuture(null);
                // The crawler message the reduction was grouped by is the first element of the
                // bucket; its id and data source address the ack.
                CrawlerMessageWithCredentials crawlerMessageWithCredentials = ((CrawlerMessageWithCredentials) stream.getBucket().get(0));
                return getIngestionApi()
                        .ackUmMessages(new AckUmMessagesVM()
                                .setMessageIds(Collections.singletonList(crawlerMessageWithCredentials.getMessageId()))
                                .setNack(action[0] == WaveActionResult.AckOrNack.NACK)
                                .setDataSourceId(crawlerMessageWithCredentials.getDataSourceId())
                                .setNetworkId(AgathaConfiguration.getNetworkId())
                                .setTenantId(AgathaConfiguration.getTenantId())
                                .setPluginId(pluginId));
            });
        });

        reduce(ErrorMessage.class)
                .by(CrawlerMessageWithCredentials.class, (input) -> input)
                .into(Finish.class).via(stream -> {
            // Kept per message reduction; getAndSet reads and sets the flag in one step, so two
            // errors arriving close together cannot both pass the check.
            AtomicBoolean gotError = new AtomicBoolean(false);
            stream.get((errorMessage) -> {
                    // Every error is logged, including those after the first that trigger no API
                    // call.
                    logger.error("error: ", errorMessage.getThrowable());
                    // only the first error of a message is reported and acknowledged
                    if (!gotError.getAndSet(true)) {
                        CrawlerMessageWithCredentials crawlerMessageWithCredentials = ((CrawlerMessageWithCredentials) stream.getBucket().get(0));
                        BaseCrawlerMessage message = crawlerMessageWithCredentials.getMessage();
                        // The full stack trace becomes the probe failure reason or the requeued
                        // message's error text.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        errorMessage.getThrowable().printStackTrace(pw);
                        // Only a positive probe id counts as a probe here; a null or zero id takes
                        // the requeue path.
                        if (message.getProbeId() != null && message.getProbeId() > 0) {
                            PushProbeUMStatusRequestVM r = new PushProbeUMStatusRequestVM();
                            r.setPluginId(PluginInterface.getCurrentComputingGraph().getPluginId());
                            r.setTenantId(AgathaConfiguration.getTenantId());
                            r.setProbeId(message.getProbeId());
                            r.setDataSourceId(crawlerMessageWithCredentials.getDataSourceId());
                            // Reports a single failed result; the endpoint comes from the
                            // credentials being probed, falling back to the message's own
                            // credentials when those are null.
                            r.setProbeStatus(new CrawlerProbeResultVM()
                                    .setResults(Collections.singletonList(new ProbeResultMetadataVM()
                                            .setEndpoint(message.getCredentialsToProbe() != null ? message.getCredentialsToProbe().getEndpoint() : crawlerMessageWithCredentials.getCredentials().getEndpoint())
                                            .setUsername("?")
                                            .setIsSuccess(false)
                                            .setReason(sw.toString()))));
                            // The ack (nack false) is composed after the status push completes, so
                            // the message is removed only once the failure has been reported.
                            return ingestionApi.pushProbeUmStatus(r)
                                    .thenComposeAsync(unused -> ingestionApi.ackUmMessages(new AckUmMessagesVM()
                                            .setTenantId(AgathaConfiguration.getTenantId())
                                            .setPluginId(PluginInterface.getCurrentComputingGraph().getPluginId())
                                            .setDataSourceId(crawlerMessageWithCredentials.getDataSourceId())
                                            .setNack(false)
                                            .setNetworkId(AgathaConfiguration.getNetworkId())
                                            .setMessageIds(Collections.singletonList(crawlerMessageWithCredentials.getMessageId()))));
                        } else {
                            // requeue the message, sending it to the dead letter queue after too many failures
                            message.getMetadata().setFailures(message.getMetadata().getFailures() + 1);
                            // Example: a message that had already failed MAX_FAILURES times
                            // reaches MAX_FAILURES + 1 here, exceeds the limit and is pushed with
                            // dlq set.
                            message.getMetadata().setErrorMessage(sw.toString());
                            // The updated copy is pushed first and the original is acked
                            // afterwards, so the retry replaces the original delivery instead of
                            // sitting beside it.
                            return getIngestionApi()
                                    .pushUMMessage(new PushCrawlerUMMessagesRequestVM()
                                            .setTenantId(AgathaConfiguration.getTenantId())
                                            .setPluginId(pluginId)
                                            .setNetworkId(AgathaConfiguration.getNetworkId())
                                            .setDataSourceId(crawlerMessageWithCredentials.getDataSourceId())
                                            .setDlq(message.getMetadata().getFailures() > DataIngestionLoggingExceptionHandler.MAX_FAILURES)
                                            .setMessages(Collections.singletonList(message)))
                                    .thenComposeAsync(unused -> getIngestionApi()
                                            .ackUmMessages(new AckUmMessagesVM()
                                                    .setPluginId(pluginId)
                                                    .setTenantId(AgathaConfiguration.getTenantId())
                                                    .setNetworkId(AgathaConfiguration.getNetworkId())
                                                    .setDataSourceId(crawlerMessageWithCredentials.getDataSourceId())
                                                    .setNack(false)
                                                    .setMessageIds(Collections.singletonList(crawlerMessageWithCredentials.getMessageId()))
                                            ));
                        }
                    }
                // Errors after the first produce no ingestion call.
                return null;
            });
        });

        // Script log messages are routed here only when a logger was supplied.
        if (agathaLogger != null) {
            reduce(LogMessage.class)
                    .by(CrawlerMessageWithCredentials.class, (input) -> input)
                    .into(Finish.class).via(stream -> {
                // The crawler message is read once when the reducer is set up, and its id prefixes
                // every forwarded log line.
                CrawlerMessageWithCredentials crawlerMessageWithCredentials = ((CrawlerMessageWithCredentials) stream.getBucket().get(0));
                stream.get((logMessage) -> {
                    // Levels other than the four listed fall through and are not forwarded.
                    switch (logMessage.getLevel()) {
                        case ERROR:
                            agathaLogger.error(crawlerMessageWithCredentials.getMessageId() + " " + logMessage.getMsg(), logMessage.getArgs());
                            break;
                        case WARN:
                            agathaLogger.warn(crawlerMessageWithCredentials.getMessageId() + " " + logMessage.getMsg(), logMessage.getArgs());
                            break;
                        case INFO:
                            agathaLogger.info(crawlerMessageWithCredentials.getMessageId() + " " + logMessage.getMsg(), logMessage.getArgs());
                            break;
                        case DEBUG:
                            agathaLogger.debug(crawlerMessageWithCredentials.getMessageId() + " " + logMessage.getMsg(), logMessage.getArgs());
                            break;
                    }
                    return null;
                });
            });
        }
    }

    @Override
    public void buildComplete() {
        // The four init signals plus every registered class assignable to BaseCrawlerMessage, so
        // this must run after the script handlers are registered.
        Class<?>[] messagesHandled = Stream.concat(
                Stream.of(InitContextKeyReducer.class, InitAckOrNackReducer.class, InitDataReducer.class, InitMessageReducer.class),
                getAllRegisteredClasses().values().stream().filter(BaseCrawlerMessage.class::isAssignableFrom)
        ).toArray(Class<?>[]::new);
        map(CrawlerMessageWithCredentials.class).into(messagesHandled).via((m, ctx) -> {
            // Stores the crawler message in the context so that later steps for this message can
            // reach its id, credentials and data source.
            ctx.setCrawlerMessageWithCredentials(m);
            Object message = m.getMessage();
            // Launch is checked before the probe id, so a launch message that also carries a probe
            // id still becomes a Launch.
            if (m.getMessage().isLaunch()) {
                message = objectMapper.convertValue(m.getMessage(), Launch.class);
            } else if (m.getMessage().getProbeId() != null) {
                Probe probe = objectMapper.convertValue(m.getMessage(), Probe.class);
                // A probe without its own credentials uses the credentials delivered with the
                // message.
                if (probe.getCredentialsToProbe() == null)
                    probe.setCredentialsToProbe(m.getCredentials());
                message = probe;
            } else {
                // the data key holds the class name of the concrete message
                String dataKey = m.getMessage().getDataKey();
                if (dataKey != null && !dataKey.isEmpty()) {
                    // Loaded through the configured class loader; inheritMessageProperties sets
                    // this key to the concrete class name on pushed messages.
                    Class<?> clazz = classLoader.loadClass(dataKey);
                    if (!BaseCrawlerMessage.class.isAssignableFrom(clazz))
                        throw new IllegalArgumentException("Unsupported dataKey [" + dataKey + "]");
                    message = objectMapper.convertValue(message, clazz);
                    // A converted message the context refuses to emit fails here with its class
                    // name.
                    if (!ctx.isAllowedToEmit(message))
                        throw new IllegalStateException("No handler for message [" + message.getClass().getSimpleName() + "]");
                } else
                    throw new IllegalArgumentException("Got message without dataKey");
            }
            // The init signals travel with the message, so all four stage reducers are opened for
            // this message alongside it.
            ctx.emit(
                    new InitContextKeyReducer(),
                    new InitAckOrNackReducer(),
                    new InitDataReducer(),
                    new InitMessageReducer(),
                    message
            );
            return null;
        });
        // Terminal signals with no script handler get a no-op capture, so emitting them always has
        // somewhere to go. The end of messages and of data are handed on as a sent signal of the
        // next stage, so data and the ack wait for them even when the script skips that stage.
        registerDefaultHandlerForSignal(NoMoreMessages.class, DataSent.class);
        registerDefaultHandlerForSignal(NoMoreData.class, ContextKeysSent.class);
        registerDefaultHandlerForSignal(NoMoreContextKeys.class);
        registerDefaultHandlerForSignal(Finish.class);
        // Runs last so the default handlers added above belong to the finished graph.
        super.buildComplete();
    }

    /**
     * Leaves any script handler alone; otherwise the signal is captured and dropped, or mapped to
     * a fresh instance of the first hand-on class, built with its no-argument constructor.
     */
    private void registerDefaultHandlerForSignal(Class<?> aClass, Class<?>... handedOnAs) {
        if (getHandlerForClass(aClass) == null) {
            if (handedOnAs.length == 0) {
                capture(aClass, (v) -> null);
            } else {
                map(aClass).into(handedOnAs).via((v, ctx) -> ctx.emit(handedOnAs[0].getDeclaredConstructor().newInstance()));
            }
        }
    }

    /**
     * Starts a request chain for values of the given source class.
     */
    public <S> RequestInterface<S> request(Class<S> source) {
        return new RequestInterface<>(source, this);
    }

    /**
     * Pushed messages go through inheritMessageProperties; the result is tied to MessagesSent, the
     * class the messages reducer collects.
     */
    public <S> ApiInterfaceWithoutResponse<S, PushCrawlerUMMessagesRequestVM, Void, Void> pushMessages(Class<S> source) {
        return new ApiInterfaceWithoutResponse<>(".pushMessages(" + source.getSimpleName() + ")", source, this,
                (r, m, signal) -> getIngestionApi().pushUMMessage(inheritMessageProperties(r, m)), Void.class, MessagesSent.class);
    }

    /**
     * Each message gets new metadata that keeps only the incremental flag and run timestamp from
     * the incoming message, so failure counts start afresh for it.
     */
    private PushCrawlerUMMessagesRequestVM inheritMessageProperties(PushCrawlerUMMessagesRequestVM r, CrawlerMessageWithCredentials m) {
        for (BaseCrawlerMessage message : r.getMessages()) {
            message.setMetadata(new CrawlerJobMetadata()
                    .setIncremental(m.getMessage().getMetadata().isIncremental())
                    .setRunTimestamp(m.getMessage().getMetadata().getRunTimestamp()));
            message.setTenantId(AgathaConfiguration.getTenantId());
            message.setDataSourceDetails(new CrawlerDataSourceDetails().setDataSourceId(m.getDataSourceId()).setNetworkId(AgathaConfiguration.getNetworkId()));
            // Lets the receiving graph load the concrete class again from the data key.
            message.setDataKey(message.getClass().getName());
        }
        r.setDataSourceId(m.getDataSourceId());
        r.setPluginId(pluginId);
        r.setNetworkId(AgathaConfiguration.getNetworkId());
        r.setTenantId(AgathaConfiguration.getTenantId());
        return r;
    }

    /**
     * Fills data source, plugin and tenant only; no network id is set on this request.
     */
    public <S> ApiInterfaceWithResponse<S, CheckWhichUMArtefactsAreKnownRequestVM, CheckWhichUMArtefactsAreKnownResponseVM, Void> checkWhichArtefactsAreKnown(Class<S> source) {
        return new ApiInterfaceWithResponse<>(".checkWhichArtefactsAreKnown(" + source.getSimpleName() + ")", source, this,
                (r, m, signal) -> {
                    r.setDataSourceId(m.getDataSourceId());
                    r.setPluginId(pluginId);
                    r.setTenantId(AgathaConfiguration.getTenantId());
                    return getIngestionApi().checkWhichUMArtefactsAreKnown(r);
                }, Void.class, Void.class);
    }

    /**
     * Waits for NoMoreMessages, whose raw data may be attached, and is tied to DataSent for the
     * data reducer.
     */
    public <S> ApiInterfaceWithOrWithoutResponse<S, PushDataRequestVM, PushCrawlerUMDataResponseVM, NoMoreMessages> pushData(Class<S> source) {
        return new ApiInterfaceWithOrWithoutResponse<>(".pushData(" + source.getSimpleName() + ")", source, this, (r, m, signal) -> {
            r.setPluginId(pluginId);
            // the raw data is attached once, to the first model sent
            if (signal != null && !r.getData().isEmpty()) {
                // Follows the first entry of the outer map, then the first list in that map, then
                // its first model; any empty level skips injection.
                Map<String, List<? extends UmModel>> map = r.getData().values().iterator().next();
                if (!map.isEmpty()) {
                    List<? extends UmModel> list = map.values().iterator().next();
                    if (!list.isEmpty()) {
                        UmModel umModel = list.get(0);
                        // The flag lives on the shared signal, so across all pushes triggered by
                        // one NoMoreMessages only the first attaches the raw data.
                        if (!signal.getRawDataInjectedOnce().getAndSet(true)) {
                            if (umModel.getOther() == null)
                                umModel.setOther(new Other());
                            umModel.getOther().setRaw(signal.getRawData());
                        }
                    }
                }
            }
            // The helper builds the request from the incoming message, the model data, type,
            // artefact id and version, tenant and plugin id.
            return getIngestionApi().pushUMData(PushCrawlerUMDataHelper.prepareCrawlerData(m.getMessage(), r.getData(), r.getType(), r.getArtefactId(), r.getVersion(),
                    AgathaConfiguration.getTenantId(), pluginId));
        }, NoMoreMessages.class, DataSent.class);
    }

    /**
     * Waits for NoMoreData and is tied to ContextKeysSent, which the context key reducer collects.
     */
    public <S> ApiInterfaceWithoutResponse<S, SetContextKeyRequest, Void, NoMoreData> sendContextKeyValues(Class<S> source) {
        return new ApiInterfaceWithoutResponse<>(".sendContextKeyValues(" + source.getSimpleName() + ")", source, this,
                (r, m, signal) -> getIngestionApi().sendContextKeyValues(r.setTenantId(AgathaConfiguration.getTenantId())
                        .setPluginId(pluginId).setDataSourceId(m.getDataSourceId())),
                NoMoreData.class,
                ContextKeysSent.class
        );
    }

    public <S> ApiInterfaceWithoutResponse<S, PushProbeUMStatusRequestVM, Void, Void> sendProbeResults(Class<S> source) {
        return new ApiInterfaceWithoutResponse<>(".sendProbeResults(" + source.getSimpleName() + ")", source, this,
                (r, m, signal) -> {
                    // Every result's endpoint is overwritten with the endpoint of the message's
                    // credentials, whatever the script set.
                    for (ProbeResultMetadataVM result : r.getProbeStatus().getResults())
                        result.setEndpoint(m.getCredentials().getEndpoint());
                    r.setProbeId(m.getMessage().getProbeId());
                    r.setDataSourceId(m.getDataSourceId());
                    r.setPluginId(pluginId);
                    r.setTenantId(AgathaConfiguration.getTenantId());
                    return getIngestionApi().pushProbeUmStatus(r);
                }, Void.class, Void.class);
    }

    /**
     * The element name is built from all given source classes.
     */
    public <S> AckOrNackInterface<S> ackOrNack(Class<S> firstSource, Class<?>... otherSources) {
        return new AckOrNackInterface<>(Element.makeGenericName("ackOrNack", firstSource, otherSources), firstSource, otherSources, this);
    }

    public WaveSystem getWaveSystem() {
        return waveSystem;
    }

    public IngestionApiAsync getIngestionApi() {
        return ingestionApi;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * Used by every request built here except the error handler's probe path, which reads the id
     * from the current computing graph instead.
     */
    public RequestComputingGraph setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    /**
     * Must be set before messages arrive, since data keys are resolved through it at mapping time.
     */
    public RequestComputingGraph setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    /**
     * Supplies WaveContext so handlers in this graph receive the wave-specific context.
     */
    @Override
    protected WaveContext buildContext(ObjectWrapper<?, WaveContext> openedBy, String comment, Class<?>[] destinations, List<Object> bucket, AtomicInteger counter, Function<ObjectWrapper<?, WaveContext>, CompletableFuture<Void>> acceptor) {
        return new WaveContext(openedBy, comment, destinations, bucket, counter, acceptor);
    }
}
