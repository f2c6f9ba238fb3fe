package nlk.util;

import java.util.Hashtable;

/** Told when the selection of a map component changes. */
public interface CMapUpdateListener {
	/**
	 * cmc is the component whose selection changed; selected is its new selection.
	 */
	void selectionChanged(CMapComponent cmc, Hashtable selected);
}
