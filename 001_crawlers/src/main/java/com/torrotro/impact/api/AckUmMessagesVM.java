package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Acknowledges (or, with nack, rejects) delivered messages by their ids.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AckUmMessagesVM {
    /**
     * True rejects every listed message instead of acknowledging it; the flag covers the whole
     * list.
     */
    private String tenantId;
    private String pluginId;
    private String networkId;
    private String dataSourceId;
    private List<String> messageIds;
    private boolean nack;
}
