package com.torrotro.impact.api;

/**
 * Kinds of artefact a crawler pushes.
 */
public enum DataSourceTypeEnum {
    /**
     * The only kind; the Jenkins crawl stores its builds under BUILD.
     */
    BUILD
}
