package nlk.event.cmap;

import java.awt.event.MouseEvent;

import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;
import nlk.util.SimpleCMapComp;

/** Posted on a mouse event in a map drawn by a SimpleCMapComp. */
public class SimpleCMapModuleEvt extends ModuleEvt {
	public GraphicalEntity _ge;

	public MouseEvent _mevt;

	/**
	 * The component that drew the map and got the mouse event.
	 */
	public SimpleCMapComp _scmap;
}
