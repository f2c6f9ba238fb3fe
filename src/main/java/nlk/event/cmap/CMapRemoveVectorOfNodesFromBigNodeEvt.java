package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Asks to take nodes out of their big node. */
public class CMapRemoveVectorOfNodesFromBigNodeEvt extends ModuleEvt {
	public ObjectId _actionId;

	public CMapComponent _cmapComp;

	/**
	 * The nodes of _cmapComp to take out of their big node.
	 */
	public Vector _vNodes;

	public CMapRemoveVectorOfNodesFromBigNodeEvt() {
	}

	public CMapRemoveVectorOfNodesFromBigNodeEvt(Module module) {
	}
}
