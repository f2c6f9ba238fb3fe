package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Asks to add nodes to a big node of a map component, as a group of _groupType (null: a big node) placed from _groupOrderStartingPosition. */
public class CMapAddVectorOfNodesToBigNodeEvt extends ModuleEvt {
	public ObjectId _actionId;

	public CMapComponent _cmapComp;

	public GraphicalNode _geBigNode;

	public int _groupOrderStartingPosition;

	/**
	 * An Integer rather than an int, so null can stand for a big node.
	 */
	public Integer _groupType;

	/**
	 * Raw Vector, so its elements are cast when read.
	 */
	public Vector _vNodes;

	public CMapAddVectorOfNodesToBigNodeEvt() {
	}

	public CMapAddVectorOfNodesToBigNodeEvt(Module module) {
	}
}
