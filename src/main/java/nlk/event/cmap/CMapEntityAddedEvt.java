package nlk.event.cmap;

import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;

/** The answer to CMapAddConceptEvt: the concept added (_ge), or the exception. */
public class CMapEntityAddedEvt extends ModuleEvt {
	public GraphicalEntity _ge;

	/**
	 * Check this before reading _ge, which holds the concept only on success.
	 */
	public Exception _xcp;
}
