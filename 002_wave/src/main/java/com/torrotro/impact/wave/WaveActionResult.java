/*
 * The immutable summary of what one action produced. It holds the action itself, the follow-up
 * actions to send, artefacts, context key-value pairs, probe results and the final acknowledgement
 * outcome. The iterables are kept as the references that were passed in.
 */
package com.torrotro.impact.wave;

import com.torrotro.impact.api.ProbeResultMetadataVM;

public class WaveActionResult<T extends WaveAction> {

    /**
     * NONE is a third outcome besides ack and nack. The result builders in WaveAction always
     * choose ACK.
     */
    public enum AckOrNack {ACK, NACK, NONE}

    private final T originalAction;
    private final Iterable<WaveAction> nextActions;
    private final Iterable<Artefact> artefacts;
    private final Iterable<ContextKeyValue> contextKeyValues;
    private final Iterable<ProbeResultMetadataVM> probeResults;
    private final AckOrNack ackOrNack;

    /**
     * No argument is checked, so a null iterable reaches any caller that iterates over it.
     */
    public WaveActionResult(T originalAction, Iterable<WaveAction> nextActions, Iterable<Artefact> artefacts, Iterable<ContextKeyValue> contextKeyValues, Iterable<ProbeResultMetadataVM> probeResults, AckOrNack ackOrNack) {
        this.originalAction = originalAction;
        this.nextActions = nextActions;
        this.artefacts = artefacts;
        this.contextKeyValues = contextKeyValues;
        this.probeResults = probeResults;
        this.ackOrNack = ackOrNack;
    }

    public T getOriginalAction() {
        return originalAction;
    }

    public Iterable<WaveAction> getNextActions() {
        return nextActions;
    }

    public Iterable<Artefact> getArtefacts() {
        return artefacts;
    }

    public Iterable<ContextKeyValue> getContextKeyValues() {
        return contextKeyValues;
    }

    public Iterable<ProbeResultMetadataVM> getProbeResults() {
        return probeResults;
    }

    public AckOrNack getAckOrNack() {
        return ackOrNack;
    }
}
