/*
 * Writes concept maps as PNG or JPEG images. drawMap lays out the map in a fresh DrawingContext,
 * sizes an RGB image to the map's bounds, fills it white and draws the map with antialiasing. Each
 * ImageHandler hands that image to ImageIO under its format name. As a module it keeps the core in
 * initialize and, in initCompleted, posts one CMapRegisterExporterEvt per handler, so each format
 * gets its own menu entry.
 */
package nlk.cmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import core.base.Core;
import core.base.MenuItemParams;
import core.base.Module;
import core.util.I18N;
import core.util.SysUtils;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConceptMap;
import nlk.event.cmap.CMapRegisterExporterEvt;
import nlk.util.CMapComponent;

/**
 * The image exporter: PNG and JPEG files of the map drawn at its full size on white. As a module
 * it registers each format with CMapExportMod in initCompleted, when every module's handlers are in.
 */
public class CMapImageExporter implements Module, CMapExporter
{
	protected Core _core;

	protected I18N _i18N = new I18N("nlk.cmap.encodings.CMapImageExporter");

	/**
	 * The order counts: a handler's index sets its menu position in initCompleted (PNG 100, JPEG
	 * 200), and the first extension is the default, so JPEG files get "jpg".
	 */
	protected ExtensionHandler[] _handlers = { new ImageHandler("PNG", "png"), new ImageHandler("JPEG", "jpg", "jpeg") };

	public ExtensionHandler[] getExtensionHandlers()
	{
		return _handlers;
	}

	/** The map drawn on white in an image the size of the map's bounds. */
	public static BufferedImage drawMap(GraphicalConceptMap gcm)
	{
		DrawingContext dc = new DrawingContext();
		dc.styleSheet = gcm.getStyleSheet();
		gcm.computeGraphicalData(dc);
		Rectangle r = gcm.getBounds(dc);
		dc.rViewArea.setBounds(r);
		// The image has no alpha channel, so whatever the map leaves undrawn stays white. A map
		// whose bounds are zero wide or high makes this constructor throw, and exportToFile then
		// returns false.
		BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
		dc.graphics = img.createGraphics();
		dc.graphics.setColor(Color.white);
		dc.graphics.fillRect(0, 0, r.width, r.height);
		// The hints are set before drawEntity so that they apply to both the shapes and the text
		// of the map.
		dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gcm.drawEntity(dc);
		dc.graphics.dispose();
		return img;
	}

	/** One image format, written by ImageIO under its short description. */
	protected class ImageHandler implements ExtensionHandler
	{
		protected String _format;

		protected String[] _extensions;

		protected ImageHandler(String format, String... extensions)
		{
			_format = format;
			_extensions = extensions;
		}

		public String getShortDescription()
		{
			return _format;
		}

		public String getDescription()
		{
			// With format JPEG and extensions jpg, jpeg, the second argument becomes "*.jpg,
			// *.jpeg".
			return _i18N.getString("Description", new Object[] { _format, "*." + String.join(", *.", _extensions) });
		}

		public String[] getExtensions()
		{
			return _extensions;
		}

		public String getDefaultExtension()
		{
			// Needs at least one extension; a handler built with none throws here and in
			// initCompleted.
			return _extensions[0];
		}

		public void showOptionPanel(Component parent)
		{
			JOptionPane.showMessageDialog(parent, _i18N.getString("No_Options_Msg", new Object[] { _format }),
					_i18N.getString("Options_Title", new Object[] { _format }), JOptionPane.PLAIN_MESSAGE);
		}

		/** Draws on the Swing thread, which also paints the open maps, and writes from the caller's. */
		public boolean exportToFile(File file, CMapComponent cmc)
		{
			try {
				// ImageIO.write returns false when it has no writer for the format name, so false
				// means either no writer or a caught exception.
				return ImageIO.write(SysUtils.runOnSwingThread(() -> drawMap(cmc.getGraphicalConceptMapRef())), _format, file);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public void initialize(Core core) throws Exception
	{
		_core = core;
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void addMenus() throws Exception {}

	public void addEvtHandlers() throws Exception {}

	/** One registration per format, under its default extension. */
	public void initCompleted()
	{
		for (int i = 0; i < _handlers.length; i++) {
			CMapRegisterExporterEvt evt = new CMapRegisterExporterEvt();
			evt._ce = this;
			evt._menu = _handlers[i].getDefaultExtension();
			String format = _handlers[i].getShortDescription();
			// Menu position 100 * (i + 1) and a mnemonic from the format's first letter: P for PNG
			// at 100, J for JPEG at 200.
			evt._mip = new MenuItemParams(_i18N.getString("Menu_Text", new Object[] { format }), 100 * (i + 1),
					SysUtils.getKeyCode(format.substring(0, 1)));
			try {
				// A failed post is printed and the loop goes on, so the other formats still
				// register.
				_core.postModuleEvt(evt);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Cmap Image Exporter"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module exports concept maps to PNG and JPEG images."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }
}
