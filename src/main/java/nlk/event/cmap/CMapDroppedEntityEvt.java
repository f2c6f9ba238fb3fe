package nlk.event.cmap;

import java.awt.event.MouseEvent;

import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Posted when a dragged entity of a map component was dropped, on _geDropTarget or (null) on the map. */
public class CMapDroppedEntityEvt extends ModuleEvt {
	public ObjectId _actionId;

	public CMapComponent _cmapComp;

	public GraphicalEntity _ge;

	/**
	 * Null when dropped on the map itself rather than on a node.
	 */
	public GraphicalNode _geDropTarget;

	public MouseEvent _mevt;
}
