package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Asks which of the artefacts the ingestion service already holds for a data source.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckWhichUMArtefactsAreKnownRequestVM {
    private String tenantId;
    private String pluginId;
    private String dataSourceId;
    private DataSourceTypeEnum type;
    /**
     * Each entry pairs an artefact id with a version; the answer is keyed by artefact id alone.
     */
    private List<KnownArtefactRequestDescriptionVM> artefacts;
}
