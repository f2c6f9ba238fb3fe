package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.util.CMapComponent;

/** Asks to select entities of a map component. */
public class CMapSelectVectorOfEntitiesEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	/**
	 * The entities of _cmapComp to select.
	 */
	public Vector _vEntities;

	public CMapSelectVectorOfEntitiesEvt() {
	}

	public CMapSelectVectorOfEntitiesEvt(Module module) {
	}
}
