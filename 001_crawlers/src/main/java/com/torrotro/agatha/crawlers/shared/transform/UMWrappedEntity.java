/*
 * Holds a converted record together with the plugin and type names that key it. Id and version are
 * set later through chained setters. wrap() must run before getData() returns anything but null.
 */
package com.torrotro.agatha.crawlers.shared.transform;

import com.torrotro.impact.api.DataSourceTypeEnum;

import java.util.List;
import java.util.Map;

/**
 * A record with its id and version; wrap() builds the pushed payload, the record listed under its
 * plugin and type, each with its version.
 */
public class UMWrappedEntity<T> {

    private final String pluginId;
    private final String pluginVersion;
    private final String type;
    private final String typeVersion;
    private final T entity;
    private final DataSourceTypeEnum dataSourceType;
    /**
     * Unset until setId and setVersion are called; BuildRepository passes these values on
     * unchanged.
     */
    private String id;
    private String version;
    private Map<String, Map<String, List<T>>> data;

    public UMWrappedEntity(String pluginId, String pluginVersion, String type, String typeVersion, T entity,
                           DataSourceTypeEnum dataSourceType) {
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.type = type;
        this.typeVersion = typeVersion;
        this.entity = entity;
        this.dataSourceType = dataSourceType;
    }

    public UMWrappedEntity<T> setId(String id) {
        this.id = id;
        return this;
    }

    public UMWrappedEntity<T> setVersion(String version) {
        this.version = version;
        return this;
    }

    public UMWrappedEntity<T> wrap() {
        // Example: plugin "a" version "1" and type "t" version "2" give {"a/1": {"t/2":
        // [entity]}}. List.of rejects null, so a null entity throws NullPointerException here, and
        // the maps built are immutable.
        data = Map.of(pluginId + "/" + pluginVersion, Map.of(type + "/" + typeVersion, List.of(entity)));
        return this;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public DataSourceTypeEnum getDataSourceType() {
        return dataSourceType;
    }

    public T getEntity() {
        return entity;
    }

    public Map<String, Map<String, List<T>>> getData() {
        return data;
    }
}
