/*
 * Mutable data holder whose setters return this, so calls can be chained. It carries data lists
 * keyed by two levels of strings, along with a data source type, artefact id, version and plugin
 * id.
 */
package com.torrotro.impact.wave.scripting.http;

import com.torrotro.impact.api.DataSourceTypeEnum;
import com.torrotro.impact.wave.scripting.um.UmModel;

import java.util.List;
import java.util.Map;

public class PushDataRequestVM {
    /**
     * Outer and inner keys are plain strings mapping to lists of UmModel subtypes. The setter
     * stores the given map reference without checking it.
     */
    private Map<String, Map<String, List<? extends UmModel>>> data;
    private DataSourceTypeEnum type;
    private String artefactId;
    private String version;
    private String pluginId;

    public Map<String, Map<String, List<? extends UmModel>>> getData() {
        return data;
    }

    public PushDataRequestVM setData(Map<String, Map<String, List<? extends UmModel>>> data) {
        this.data = data;
        return this;
    }

    public DataSourceTypeEnum getType() {
        return type;
    }

    public PushDataRequestVM setType(DataSourceTypeEnum type) {
        this.type = type;
        return this;
    }

    public String getArtefactId() {
        return artefactId;
    }

    public PushDataRequestVM setArtefactId(String artefactId) {
        this.artefactId = artefactId;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public PushDataRequestVM setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public PushDataRequestVM setPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }
}
