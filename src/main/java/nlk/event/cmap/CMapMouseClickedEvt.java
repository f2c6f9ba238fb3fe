package nlk.event.cmap;

import java.awt.event.MouseEvent;

import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;

/** Posted when the mouse was clicked in a map component, on _ge or (null) on the map. */
public class CMapMouseClickedEvt extends ModuleEvt {
	public CMapComponent _cmapComp;

	/**
	 * Null when the click fell on the map and not on an entity.
	 */
	public GraphicalEntity _ge;

	public MouseEvent _mevt;
}
