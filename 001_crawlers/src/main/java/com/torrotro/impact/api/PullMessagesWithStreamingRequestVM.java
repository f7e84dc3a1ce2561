package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for up to n messages of a tenant and plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PullMessagesWithStreamingRequestVM {
    /**
     * An upper bound only; the response list may hold fewer, or none.
     */
    private int n;
    private String tenantId;
    private String pluginId;
}
