package nlk.event.cmap;

import core.base.Module;

/** Asks to add a concept (_ge, or a new one) to a map component; answered with CMapEntityAddedEvt. */
public class CMapAddConceptEvt extends CMapEntityEvt {
	public CMapAddConceptEvt() {
	}

	/**
	 * module is not kept; set _cmapComp and _ge afterwards.
	 */
	public CMapAddConceptEvt(Module module) {
	}
}
