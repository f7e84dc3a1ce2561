package com.torrotro.impact.wave.scripting.http.signals;

/**
 * A parsed response body, as lists, maps and scalars, with the URL it came from.
 */
public class RawData {
    private Object data;
    private String url;

    public Object getData() {
        return data;
    }

    /**
     * Returns this so setData and setUrl chain, as the Lombok chained classes do.
     */
    public RawData setData(Object data) {
        this.data = data;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public RawData setUrl(String url) {
        this.url = url;
        return this;
    }
}
