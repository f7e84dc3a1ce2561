package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages handed out by a pull.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PullMessagesWithStreamingResponseVM {
    /**
     * Starts empty, so a body without a messages member yields an empty list rather than null.
     */
    private List<CrawlerMessageWithCredentials> messages = new ArrayList<>();
}
