package com.torrotro.agatha.crawlers.jenkins.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.jenkins.messages.JenkinsBuildJobMessage;

import lombok.Getter;
import lombok.Setter;

/**
 * One build of a job; its type is the Jenkins class name.
 */
@Getter
@Setter
public class JenkinsBuild extends JenkinsBaseEntity<JenkinsBuildJobMessage> {
    private int number;
    /**
     * In milliseconds since the epoch, as Jenkins reports it.
     */
    private long timestamp;
    private boolean building;
    /**
     * Jenkins writes the item's class under "_class".
     */
    @JsonProperty("_class")
    private String type;
}
