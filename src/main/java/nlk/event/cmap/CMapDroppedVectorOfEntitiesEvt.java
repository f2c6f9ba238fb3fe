package nlk.event.cmap;

import java.util.Vector;

/** Posted when several dragged entities of a map component were dropped. */
public class CMapDroppedVectorOfEntitiesEvt extends CMapDroppedEntityEvt {
	/**
	 * Every dropped entity; a raw Vector, so elements are cast when read.
	 */
	public Vector _vEntities;
}
