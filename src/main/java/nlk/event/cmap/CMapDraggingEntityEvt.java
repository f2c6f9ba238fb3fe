package nlk.event.cmap;

import java.awt.event.MouseEvent;

import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** Posted while an entity of a map component is dragged. */
public class CMapDraggingEntityEvt extends ModuleEvt {
	public ObjectId _actionId;

	public CMapComponent _cmapComp;

	public GraphicalEntity _ge;

	/**
	 * The mouse event of the current drag step.
	 */
	public MouseEvent _mevt;
}
