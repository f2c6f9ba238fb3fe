package core.event;

/** An event about a menu item of a window or popup. */
public class MenuItemEvt extends ModuleEvt {
	/** The item's spec, e.g. "File/Export/ExportCXL". */
	public String menuSpec;

	/** The CoreWnd or CorePopup whose item it is. */
	public Object menuContainer;
}
