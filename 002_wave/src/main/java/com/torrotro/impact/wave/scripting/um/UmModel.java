/*
 * Mutable holder grouping an Other instance and a map of named URL parts, with setters that return
 * this for chaining.
 */
package com.torrotro.impact.wave.scripting.um;

import java.util.HashMap;
import java.util.Map;

public class UmModel {
    /**
     * Created eagerly, so getOther returns a usable empty Other until setOther replaces it.
     */
    private Other other = new Other();
    private Map<String, String> urlParts = new HashMap<>();

    public Other getOther() {
        return other;
    }

    public UmModel setOther(Other other) {
        this.other = other;
        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public UmModel setUrlParts(Map<String, String> urlParts) {
        this.urlParts = urlParts;
        return this;
    }
}
