package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Asks to expand (_bExpand) or shrink a big node; events with the action id ignoreActionId are not acted on. */
public class CMapExpandShrinkBigNode extends ModuleEvt {
	public static ObjectId ignoreActionId;

	public ObjectId _actionId;

	public boolean _bExpand;

	public CMapComponent _cmapComp;

	public GraphicalNode _ge;

	public CMapExpandShrinkBigNode() {
	}

	public CMapExpandShrinkBigNode(Module module) {
	}
}
