package nlk.cmap;

import java.awt.Component;
import java.io.File;

import nlk.util.CMapComponent;

/**
 * A way of writing maps to files, registered with CMapExportMod by posting a
 * CMapRegisterExporterEvt. Each of its extension handlers is one file type of the export dialog.
 */
public interface CMapExporter
{
	/**
	 * Each handler becomes one file type of the export dialog, so an exporter with several formats
	 * returns one handler per format.
	 */
	ExtensionHandler[] getExtensionHandlers();

	/** One file type: its names, its extensions (the default one among them) and its writer. */
	interface ExtensionHandler
	{
		String getShortDescription();

		String getDescription();

		String[] getExtensions();

		/**
		 * Should be one of getExtensions(); CMapImageExporter also names its menu entry after it.
		 */
		String getDefaultExtension();

		/** Shows the options of the file type over parent. */
		void showOptionPanel(Component parent);

		/** Writes the map of cmc to file; false when it could not. */
		boolean exportToFile(File file, CMapComponent cmc);
	}
}
