package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.util.CMapComponent;

/** Asks to centre the view of a map component on a point of the map. */
public class CMapCenterViewPortEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	public int _x;

	public int _y;

	public CMapCenterViewPortEvt() {
	}

	/**
	 * module is not kept. _x and _y are the map point to centre on.
	 */
	public CMapCenterViewPortEvt(Module module, CMapComponent cmapComp, int x, int y) {
		_cmapComp = cmapComp;
		_x = x;
		_y = y;
	}
}
