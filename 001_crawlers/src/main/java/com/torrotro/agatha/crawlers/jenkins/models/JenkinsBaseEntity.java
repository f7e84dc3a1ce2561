/*
 * Base model for entities read from the Jenkins JSON API. Jackson picks the concrete subclass from
 * the "_class" value: folder-like projects map to JenkinsFolder, job projects to JenkinsBuildFlow
 * and runs to JenkinsBuild. Each subclass fixes M, the message type that generateJobMessage
 * creates to crawl that entity next. validateUrl derives the entity's id from its job URL relative
 * to the server URL.
 */
package com.torrotro.agatha.crawlers.jenkins.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.JenkinsURLHelper;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.shared.models.BaseEntity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * With visible set, the "_class" value is also passed to normal property binding instead of being
 * used up by type resolution.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_class", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = JenkinsFolder.class, name = "com.cloudbees.hudson.plugins.folder.Folder"),
        @JsonSubTypes.Type(value = JenkinsBuildFlow.class, name = "com.cloudbees.plugins.flow.BuildFlow"),
        @JsonSubTypes.Type(value = JenkinsBuild.class, name = "com.cloudbees.plugins.flow.FlowRun"),
        @JsonSubTypes.Type(value = JenkinsBuildFlow.class, name = "hudson.model.FreeStyleProject"),
        @JsonSubTypes.Type(value = JenkinsBuild.class, name = "hudson.model.FreeStyleBuild"),
        @JsonSubTypes.Type(value = JenkinsFolder.class, name = "org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject"),
        @JsonSubTypes.Type(value = JenkinsBuildFlow.class, name = "org.jenkinsci.plugins.workflow.job.WorkflowJob"),
        @JsonSubTypes.Type(value = JenkinsBuild.class, name = "org.jenkinsci.plugins.workflow.job.WorkflowRun"),
        @JsonSubTypes.Type(value = JenkinsBuildFlow.class, name = "hudson.maven.MavenModuleSet"),
        @JsonSubTypes.Type(value = JenkinsBuild.class, name = "hudson.maven.MavenModuleSetBuild"),
        @JsonSubTypes.Type(value = JenkinsBuildFlow.class, name = "com.tikal.jenkins.plugins.multijob.MultiJobProject"),
        @JsonSubTypes.Type(value = JenkinsBuild.class, name = "com.tikal.jenkins.plugins.multijob.MultiJobBuild")
})
public class JenkinsBaseEntity<M extends JenkinsJobMessage> extends BaseEntity {
    private String name;
    private String url;
    // Neither baseUrl nor id is bound from JSON: the caller sets baseUrl, and validateUrl computes
    // id.
    @JsonIgnore
    private String baseUrl;
    @JsonIgnore
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // Reads M from the runtime class's direct generic superclass, so this works only on a subclass
    // declared as JenkinsBaseEntity<SomeMessage>; for example, JenkinsFolder yields a new
    // JenkinsFolderJobMessage. The message class needs an accessible no-arg constructor.
    public M generateJobMessage(JenkinsJobMessage oldMessage) throws IllegalAccessException, InstantiationException, CrawlerWorkException {
        ParameterizedType parametrizedType = (ParameterizedType) this.getClass().getGenericSuperclass();
        M object = (M) ((Class<?>) parametrizedType.getActualTypeArguments()[0]).newInstance();
        // Context fields are copied from the parent message, while name and job URL come from this
        // entity.
        object.setTenantId(oldMessage.getTenantId());
        object.setMetadata(oldMessage.getMetadata());
        object.setPluginId(oldMessage.getPluginId());
        object.setDataSourceDetails(oldMessage.getDataSourceDetails());
        object.setName(name);
        object.setUrl(JenkinsURLHelper.jobUrl(url, oldMessage.getBaseUrl()));
        object.setBaseUrl(oldMessage.getBaseUrl());
        return object;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonIgnore
    public void validateUrl() throws CrawlerWorkException {
        if (url == null || baseUrl == null) {
            throw new CrawlerWorkException(String.format("Both job URL and server URL meta should be provided " +
                    "with Jenkins jobs! [%s]", this));
        }
        try {
            URL serverUrl = new URL(getBaseUrl());
            URL jobUrl = new URL(getUrl());
            if (!serverUrl.getPath().equals("/")) {
                id = jobUrl.getPath().replace(serverUrl.getPath(), "").replaceAll("(^|/)job/", "$1");
            } else {
                id = jobUrl.getPath().substring(1).replaceAll("(^|/)job/", "$1");
            }
            if(id.startsWith("/")) {
                id = id.substring(1);
            }
            // The trailing slash is dropped before URL-decoding, so "my%20job/" becomes "my job".
            if(id.endsWith("/")) {
                id = URLDecoder.decode(id.substring(0, id.length() - 1), "UTF-8");
            } else {
                id = URLDecoder.decode(id, "UTF-8");
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new CrawlerWorkException(e);
        }

    }

}
