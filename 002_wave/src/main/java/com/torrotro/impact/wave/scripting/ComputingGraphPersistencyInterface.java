/*
 * Declares storage for ObjectWrappers: save stores one, and load fetches one back by its Path.
 */
package com.torrotro.impact.wave.scripting;

import com.torrotro.impact.wave.scripting.engine.ObjectWrapper;
import com.torrotro.impact.wave.scripting.engine.Path;

public interface ComputingGraphPersistencyInterface {
    void save(ObjectWrapper objectWrapper);

    ObjectWrapper load(Path path);
}
