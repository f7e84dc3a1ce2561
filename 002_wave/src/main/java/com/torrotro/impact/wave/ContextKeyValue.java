/*
 * A mutable string key and value pair whose setters return this, so a pair can be built in one
 * chained expression.
 */
package com.torrotro.impact.wave;

public class ContextKeyValue {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public ContextKeyValue setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ContextKeyValue setValue(String value) {
        this.value = value;
        return this;
    }
}
