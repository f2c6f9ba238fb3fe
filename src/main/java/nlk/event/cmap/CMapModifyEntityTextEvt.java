package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalNode;
import nlk.util.CMapComponent;

/** Asks to set the text of a node of a map component. */
public class CMapModifyEntityTextEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	public GraphicalNode _ge;

	/**
	 * The new text for _ge, a node of _cmapComp.
	 */
	public String _text;

	public CMapModifyEntityTextEvt() {
	}

	public CMapModifyEntityTextEvt(Module module) {
	}
}
