package nlk.event.cmap;

import core.event.ModuleEvt;
import nlk.util.CMapComponent;

/** An event about a map component. */
public class CMapEvt extends ModuleEvt {
	/**
	 * The component whose map the event is about.
	 */
	public CMapComponent _cmapComp;
}
