package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Asks to add a concept to a big node of a map component. */
public class CMapAddNodeToBigNodeEvt extends ModuleEvt {
	public ObjectId _actionId;

	public CMapComponent _cmapComp;

	public GraphicalConcept _ge;

	public GraphicalNode _geBigNode;

	public CMapAddNodeToBigNodeEvt() {
	}

	/**
	 * module is not kept. _ge is the concept, _geBigNode the node receiving it.
	 */
	public CMapAddNodeToBigNodeEvt(Module module) {
	}
}
