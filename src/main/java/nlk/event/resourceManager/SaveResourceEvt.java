package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ConceptMap;

/**
 * Asks to store a map, where its ResourceInfo says: over the map of its resource id, or else
 * as a new map named after it in its folder (cached project id; none: the root folder).
 * Answered with SaveResourceRepEvt.
 */
public class SaveResourceEvt extends ModuleEvt {
	public Module _module;

	/**
	 * Its own ResourceInfo says where it is stored; the reply's info carries the file's ids.
	 */
	public ConceptMap _conceptMap;

	public SaveResourceEvt() {
	}

	public SaveResourceEvt(Module module, ConceptMap conceptMap) {
		_module = module;
		_conceptMap = conceptMap;
	}
}
