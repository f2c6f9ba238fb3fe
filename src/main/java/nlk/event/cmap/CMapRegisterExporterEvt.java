package nlk.event.cmap;

import core.base.MenuItemParams;
import core.event.ModuleEvt;
import nlk.cmap.CMapExporter;

/**
 * Registers _ce with CMapExportMod, which adds an item _mip under File/Export of the map window
 * and of the folder browser and under Export of the folder browser's popup. _menu is the last
 * segment of those menu specs; it is read back, in lower case, as the default extension the
 * export dialog selects.
 */
public class CMapRegisterExporterEvt extends ModuleEvt {
	public CMapExporter _ce;

	/**
	 * Lower-cased, this is also the extension the export dialog selects by default.
	 */
	public String _menu;

	public MenuItemParams _mip;
}
