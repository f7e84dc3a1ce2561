/*
 * A mutable holder for one piece of produced data. It pairs an untyped payload with its data
 * source type, an id and a version. Every setter returns this, so an artefact can be built in one
 * chain, such as new Artefact().setType(t).setArtefactId(id).setData(d).
 */
package com.torrotro.impact.wave;

import com.torrotro.impact.api.DataSourceTypeEnum;

public class Artefact {

    /**
     * Kept as Object, so the payload can be of any kind; getType says what kind of source it came
     * from.
     */
    private Object data;

    private DataSourceTypeEnum type;
    private String artefactId;
    private String version;

    public Object getData() {
        return data;
    }

    public Artefact setData(Object data) {
        this.data = data;
        return this;
    }

    public DataSourceTypeEnum getType() {
        return type;
    }

    public Artefact setType(DataSourceTypeEnum type) {
        this.type = type;
        return this;
    }

    public String getArtefactId() {
        return artefactId;
    }

    public Artefact setArtefactId(String artefactId) {
        this.artefactId = artefactId;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Artefact setVersion(String version) {
        this.version = version;
        return this;
    }
}
