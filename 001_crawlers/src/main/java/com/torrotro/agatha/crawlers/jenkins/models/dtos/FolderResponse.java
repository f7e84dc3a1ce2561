/*
 * Jackson-bound view of a folder's JSON, holding its Jenkins class name and the child jobs it
 * lists.
 */
package com.torrotro.agatha.crawlers.jenkins.models.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.agatha.crawlers.jenkins.models.JenkinsBaseEntity;

import java.util.List;

/**
 * Unknown JSON properties are dropped instead of failing deserialization, so extra fields in the
 * response are tolerated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderResponse extends JenkinsBaseResponse<JenkinsBaseEntity> {

    @JsonProperty("_class")
    private String className;

    private List<JenkinsBaseEntity> jobs;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<JenkinsBaseEntity> getJobs() {
        return jobs;
    }

    public void setJobs(List<JenkinsBaseEntity> jobs) {
        this.jobs = jobs;
    }
}
