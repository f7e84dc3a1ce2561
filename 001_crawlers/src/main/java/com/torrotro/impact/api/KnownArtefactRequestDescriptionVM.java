package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One artefact asked about in a known-artefacts check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class KnownArtefactRequestDescriptionVM {
    private String artefactId;
    /**
     * The same artefact id and version pair a data push carries.
     */
    private String version;
}
