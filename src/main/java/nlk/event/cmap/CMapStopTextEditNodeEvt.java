package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.util.CMapComponent;

/** Asks to end the text edit in progress in a map component. */
public class CMapStopTextEditNodeEvt extends ModuleEvt {
	/**
	 * The component whose text edit in progress is to end.
	 */
	public CMapComponent _cmapComp;

	public CMapStopTextEditNodeEvt() {
	}

	public CMapStopTextEditNodeEvt(Module module) {
	}
}
