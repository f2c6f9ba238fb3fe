package nlk.event.cmap;

import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;
import nlk.base.StyleSheet;
import nlk.cmap.CMapViewerMod;
import nlk.util.CMapComponent;

/**
 * Posted when the styles of an entity of a map component changed: _styles holds the changed
 * keys; _bModifyDefault when the map's default styles changed; _ignoreAction when the change is
 * done already and is only reported.
 */
public class CMapEntityStylesModifiedEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	public GraphicalEntity _ge;

	public StyleSheet _styles;

	public boolean _bModifyDefault;

	/**
	 * When true, the change is already applied and handlers only take note of it.
	 */
	public boolean _ignoreAction;

	public CMapEntityStylesModifiedEvt() {
	}

	/**
	 * module is not kept; set the fields afterwards.
	 */
	public CMapEntityStylesModifiedEvt(CMapViewerMod module) {
	}
}
