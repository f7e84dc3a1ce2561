/*
 * Pairs a request source of any type with a data file, both set by the constructor.
 */
package com.torrotro.impact.wave.scripting;

import java.io.File;

public class RequestSourceAndData<T> {
    T requestSource;
    File data;
    public RequestSourceAndData(T requestSource, File data) {
        this.requestSource = requestSource;
        this.data = data;
    }
}
