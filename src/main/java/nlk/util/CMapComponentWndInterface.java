package nlk.util;

/** A window that shows map components. */
public interface CMapComponentWndInterface {
	/**
	 * The map component that has the focus in this window.
	 */
	CMapComponent getCMapComponentInFocus();
}
