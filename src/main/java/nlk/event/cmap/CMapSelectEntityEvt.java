package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalNode;
import nlk.util.CMapComponent;

/** Asks to select a node of a map component. */
public class CMapSelectEntityEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	/**
	 * The node of _cmapComp to select.
	 */
	public GraphicalNode _ge;

	public CMapSelectEntityEvt() {
	}

	public CMapSelectEntityEvt(Module module) {
	}
}
