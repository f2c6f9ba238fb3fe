package nlk.event.cmap;

import core.event.ModuleEvt;
import nlk.util.CMapComponent;

/** Posted before the map of a component is saved. */
public class CMapSaveMapPreEvt extends ModuleEvt {
	/**
	 * The component whose map is about to be saved.
	 */
	public CMapComponent _cmapComp;
}
