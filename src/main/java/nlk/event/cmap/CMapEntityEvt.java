package nlk.event.cmap;

import core.event.ModuleEvt;
import nlk.base.GraphicalConcept;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** An event about one concept of a map component. */
public class CMapEntityEvt extends ModuleEvt {
	public ObjectId _actionId;

	public CMapComponent _cmapComp;

	/**
	 * For CMapAddConceptEvt, _ge may be null, meaning a new concept.
	 */
	public GraphicalConcept _ge;
}
