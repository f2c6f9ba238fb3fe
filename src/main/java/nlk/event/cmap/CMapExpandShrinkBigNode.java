package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Asks to expand (_bExpand) or shrink a big node; the action id ignoreActionId joins it to no recorded action. */
public class CMapExpandShrinkBigNode extends ModuleEvt {
	/**
	 * Put in _actionId to keep this expand or shrink out of every recorded action.
	 */
	public static ObjectId ignoreActionId;

	public ObjectId _actionId;

	/**
	 * True expands _ge; false shrinks it.
	 */
	public boolean _bExpand;

	public CMapComponent _cmapComp;

	public GraphicalNode _ge;

	public CMapExpandShrinkBigNode() {
	}

	public CMapExpandShrinkBigNode(Module module) {
	}
}
