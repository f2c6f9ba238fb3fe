package nlk.event.cmap;

import java.util.Vector;

/** Posted while several entities of a map component are dragged. */
public class CMapDraggingVectorOfEntitiesEvt extends CMapDraggingEntityEvt {
	/**
	 * Every dragged entity; a raw Vector, so elements are cast when read.
	 */
	public Vector _vEntities;
}
