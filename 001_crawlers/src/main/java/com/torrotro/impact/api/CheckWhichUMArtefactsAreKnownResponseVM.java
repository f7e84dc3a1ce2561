package com.torrotro.impact.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * Answers artefact id to whether it is known.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckWhichUMArtefactsAreKnownResponseVM {
    /**
     * Boolean values, so an entry may be null as well as true or false.
     */
    private Map<String, Boolean> artefacts;
}
