package com.torrotro.impact.wave.scripting.engine;

import java.util.Set;

/** This interface is used to save object graphs for debugging purposes. */
public interface DebuggingPersistencyInterface {
	/**
	 * 
	 * @param objectWrapper When processing a given class, each object has an objectwrapper associated with it.
	 * @param outputObject The object that should really be persisted.
	 * @param outputDiscriminator A name that describes what the object is.
	 */
	void save(ObjectWrapper<?, ?> objectWrapper, Object outputObject, String...outputDiscriminator);
	
	/**
	 * The engine calls this method to obtain all names of objects associated (saved) with an object.
	 * @param objectWrapper When processing a given class, each object has an objectwrapper associated with it.
	 * @return A set of names for all the objects known to have been created from that wrapper.
	 */
	Set<String> getKnownOutputs(ObjectWrapper<?, ?> objectWrapper);
	
	/**
	 * The engine calls this method to remove objects that are no longer needed.
	 */
	void removeObsoleteObjects(Set<String> obsoleteObjectNames);
}
