package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalConceptMap;
import nlk.util.CMapComponent;

/** Asks to deselect every entity of a map component (_ge: of the map). */
public class CMapDeselectAllEntitiesEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	public GraphicalConceptMap _ge;

	public CMapDeselectAllEntitiesEvt() {
	}

	/**
	 * module is not kept; set _cmapComp and _ge afterwards.
	 */
	public CMapDeselectAllEntitiesEvt(Module module) {
	}
}
