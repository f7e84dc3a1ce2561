package com.torrotro.impact.wave;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerCredentialsDTO;
import com.torrotro.impact.api.ProbeResultMetadataVM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Action applied to a WaveSystem that sends its outputs in a fixed order: messages, then data,
 * then context keys, then one ack or nack.
 */
public abstract class WaveAction extends BaseCrawlerMessage<WaveAction> implements Function<WaveSystem, CompletionStage<Void>> {

    private CrawlerCredentialsDTO credentials;
    private String messageId;

    private WaveSystem waveSystem;

    /**
     * Each map holds the in-flight sends of one kind; an entry is removed when its stage
     * completes, so an empty map means nothing of that kind is pending.
     */
    private ConcurrentMap<CompletionStage<Void>, Boolean> messagesBeingSent = new ConcurrentHashMap<>();
    private ConcurrentMap<CompletionStage<Void>, Boolean> dataBeingSent = new ConcurrentHashMap<>();
    private ConcurrentMap<CompletionStage<Void>, Boolean> contextKeysBeingSent = new ConcurrentHashMap<>();
    private ConcurrentMap<CompletionStage<Void>, Boolean> acknowledgeBeingSent = new ConcurrentHashMap<>();


    public CrawlerCredentialsDTO getCredentials() {
        return credentials;
    }

    public WaveAction setCredentials(CrawlerCredentialsDTO credentials) {
        this.credentials = credentials;
        return this;
    }

    public String getMessageId() {
        return messageId;
    }

    public WaveAction setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    @JsonIgnore
    public WaveSystem getWaveSystem() {
        return waveSystem;
    }

    public WaveAction setWaveSystem(WaveSystem waveSystem) {
        this.waveSystem = waveSystem;
        return this;
    }

    protected WaveActionResult<?> createResult(List<ProbeResultMetadataVM> probeResultList) {
        // Default result acknowledges the action and carries only the given probe results.
        return new WaveActionResult<>(this, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), probeResultList, WaveActionResult.AckOrNack.ACK);
    }

    protected CompletionStage<WaveActionResult<?>> createResultSync(List<ProbeResultMetadataVM> probeResultList) {
        return CompletableFuture.completedFuture(createResult(probeResultList));
    }

    protected CompletionStage<WaveActionResult<?>> createResultSync() {
        return CompletableFuture.completedFuture(new WaveActionResult<>(this, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), WaveActionResult.AckOrNack.ACK));
    }

    /**
     * Sends new messages.
     * <p>
     * Throws IllegalStateException if any data, context keys or acknowledgement are already being sent.
     *
     * @param nextActions the next actions to be sent (could be empty)
     * @param dlq         optional flag; when the first value is true the messages are sent with the dlq flag set
     * @return CompletionStage that completes once the messages are sent or fails if anything wrong happens during send
     */
    public CompletionStage<Void> sendMessages(Collection<WaveAction> nextActions, boolean... dlq) {
        // Locking on this makes the pending-send check and the registration atomic with the other
        // send methods and with removal in putAndReturn.
        synchronized (this) {
            if (!dataBeingSent.isEmpty() || !contextKeysBeingSent.isEmpty() || !acknowledgeBeingSent.isEmpty())
                throw new IllegalStateException("messages can not be sent if any data or context keys or ack requests are already sent");

            // Only the first element of dlq is read; an empty varargs means false.
            return putAndReturn(messagesBeingSent, waveSystem.sendMessage(this, nextActions, dlq.length > 0 && dlq[0]));
        }
    }

    /**
     * Sends new data once all pending messages are sent.
     * <p>
     * Throws IllegalStateException if any context keys or acknowledgement are already being sent.
     *
     * @param data the data to be sent (could be empty)
     * @return CompletionStage that completes once all previous messages are sent along with the data, or fails if anything wrong happens during send
     */
    public CompletionStage<Void> sendData(Collection<Artefact> data) {
        synchronized (this) {
            if (!contextKeysBeingSent.isEmpty() || !acknowledgeBeingSent.isEmpty())
                throw new IllegalStateException("data can not be sent if any context keys or ack requests are in progress");

            // Data starts only after every message pending at this moment completes; a message
            // that fails also fails this stage.
            return putAndReturn(dataBeingSent,
                allOf(messagesBeingSent.keySet()).thenComposeAsync(v -> waveSystem.sendData(this, data)));
        }
    }

    /**
     * Sends context keys once all pending messages and data are sent.
     * <p>
     * Throws IllegalStateException if an acknowledgement is already being sent.
     *
     * @param contextKeyValues the context keys to be sent (could be empty)
     * @return CompletionStage that completes once all previous messages are sent, all the previous data are sent, along with the context keys, or fails if anything wrong happens during send
     */
    public CompletionStage<Void> sendContextKey(Collection<ContextKeyValue> contextKeyValues) {
        synchronized (this) {
            if (!acknowledgeBeingSent.isEmpty())
                throw new IllegalStateException("context keys can not be sent if ack request is in progress");

            // Waits for messages and data already pending, so context keys never overtake them.
            return putAndReturn(contextKeysBeingSent,
                allOf(messagesBeingSent.keySet(), dataBeingSent.keySet()).thenComposeAsync(v -> waveSystem.sendContextKey(this, contextKeyValues)));
        }
    }

    /**
     * Acknowledges (ack or nack) once all pending messages, data and context keys are sent.
     * <p>
     * Throws IllegalStateException if an acknowledgement is already being sent.
     *
     * @param ackOrNack the ack or nack result
     * @return CompletionStage that completes once all previous messages are sent, all the previous data are sent, all previous context keys are sent along with the ack or nack, or fails if anything wrong happens during send
     */
    public CompletionStage<Void> sendAckOrNack(final WaveActionResult.AckOrNack ackOrNack) {
        synchronized (this) {
            // A second ack or nack is rejected only while the first is still pending; once it
            // completes, the map is empty again.
            if (!acknowledgeBeingSent.isEmpty())
                throw new IllegalStateException("acks can be sent only once ");

            // Waits for all three earlier kinds of sends, so the ack or nack is always the last
            // send of those in flight.
            return putAndReturn(acknowledgeBeingSent,
                allOf(messagesBeingSent.keySet(), dataBeingSent.keySet(), contextKeysBeingSent.keySet()).thenComposeAsync(v -> waveSystem.sendAckOrNack(this, ackOrNack)));
        }
    }

    /**
     * Sends probe results.
     * <p>
     * The ordering here does not matter: probe results are always sent immediately, unlike messages, data, context keys and acknowledgement.
     *
     * @param results the probe results
     * @return CompletionStage that completes once the probe results are sent, or fails if anything wrong happens during send
     */
    public CompletionStage<Void> sendProbeResult(Collection<ProbeResultMetadataVM> results) {
        return waveSystem.sendProbeResult(this, results);
    }

    /**
     * Registers the stage as pending and removes it on completion, whether it succeeded or failed.
     */
    private CompletionStage<Void> putAndReturn(Map<CompletionStage<Void>, Boolean> set, CompletionStage<Void> completionStage) {
        set.put(completionStage, true);
        // If the stage is already complete, the callback runs at once on this thread, which
        // re-enters the monitor it already holds, so the entry is removed before returning.
        completionStage.whenComplete((r, e) -> {
            synchronized (this) {
                set.remove(completionStage);
            }
        });
        return completionStage;
    }

    /**
     * Flattens any number of collections into one list of futures, in order; nothing is copied if
     * all are empty.
     */
    public static <T> List<CompletableFuture<T>> all(Collection<? extends CompletionStage<T>>... collections) {
        List<CompletableFuture<T>> all = new ArrayList<>();

        for (Collection<? extends CompletionStage<T>> collection : collections) {
            for (CompletionStage<T> voidCompletionStage : collection) {
                all.add(voidCompletionStage.toCompletableFuture());
            }
        }
        return all;
    }

    public static <T> CompletionStage<Void> allOf(Collection<? extends CompletionStage<T>>... collections) {
        List<CompletableFuture<T>> all = all(collections);
        // With no futures, this returns an already completed stage instead of calling
        // CompletableFuture.allOf with an empty array.
        if (all.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        } else {
            return CompletableFuture.allOf(all.toArray(new CompletableFuture[all.size()]));
        }
    }

    public static <T> CompletionStage<Void> allOf(CompletionStage<T>... futures) {
        List<CompletableFuture<T>> all = all(Arrays.asList(futures));
        if (all.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        } else {
            return CompletableFuture.allOf(all.toArray(new CompletableFuture[all.size()]));
        }
    }

    public static <T> CompletionStage<Collection<T>> allOfWithResults(Collection<? extends CompletionStage<T>>... collections) {
        List<CompletableFuture<T>> all = all(collections);

        // All futures are complete here, so getNow returns each actual result in input order; a
        // failed input fails the whole stage first.
        return allOf(all).thenApply(v ->
            all.stream()
                .map(cs -> cs.getNow(null))
                .collect(Collectors.toList()));
    }

    public static <T> CompletionStage<Collection<T>> allOfWithResults(CompletionStage<T>... stages) {
        return allOfWithResults(Arrays.asList(stages));
    }

    /**
     * Applies this action and waits until all of its pending send requests have completed.
     */
    public CompletionStage<Void> applyAndWaitForAllPendingRequestsToComplete(WaveSystem waveSystem) {
        // After apply, sends may still be in flight, and those can trigger further sends, so
        // waiting is repeated until none remain.
        return apply(waveSystem).thenComposeAsync(getWaveActionResultCompletionStageFunction());
    }

    /**
     * Creates a function that recursively waits until all pending send requests have completed.
     *
     * @return function completing once no send request is pending anymore
     */
    private Function<Void, CompletionStage<Void>> getWaveActionResultCompletionStageFunction() {
        return v -> {
            // The pending maps are read again on every pass because sends may be added while the
            // previous wait was running.
            List<CompletableFuture<Void>> all = all(messagesBeingSent.keySet(), dataBeingSent.keySet(), contextKeysBeingSent.keySet(), acknowledgeBeingSent.keySet());
            if (all.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            return allOf(all).thenComposeAsync(getWaveActionResultCompletionStageFunction());
        };
    }

    /**
     * Picks one credential uniformly at random; an empty credential list makes nextInt throw.
     */
    protected CrawlerCredentialsDTO.CredentialsWrapper getNextCredentials() {
        List<CrawlerCredentialsDTO.CredentialsWrapper> credentials = getCredentials().getCredentials();
        return credentials.get(ThreadLocalRandom.current().nextInt(0, credentials.size()));
    }
}
