package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether probing one endpoint succeeded, and why not.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProbeResultMetadataVM {
    private String endpoint;
    private String username;
    /**
     * Boxed, so it may be null as well as true or false; reason explains a failure.
     */
    private Boolean isSuccess;
    private String reason;
}
