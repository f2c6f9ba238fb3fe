/*
 * Tests map printing three ways: through the running application's preview dialog and print
 * module, directly through the page-splitting view of a map component, and through page settings
 * saved across a restart. A fake printer job stands in for the module's job and renders each page
 * into an in-memory image. ink then finds the drawn region of a page, so tests can check where
 * each concept lands. The page format and pages-wide values are static fields of the module, so
 * the preview test waits for the dialog to write them before it prints.
 */
package nlk.cmap;

import static org.junit.Assert.*;

import core.base.Core;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nlk.Main;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.util.JComponentVista;
import nlk.util.SimpleCMapComp;
import nlk.xml.CXLImporter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A wide map: West and East far apart on one row. */
public class CMapPrintingModTest {
	/**
	 * West is at x 40 and East at x 1100, both at y 60, so a layout two pages wide puts West on
	 * the first page and East on the second.
	 */
	static final String CXL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmap><map><concept-list><concept id=\"c1\" label=\"West\"/>"
			+ "<concept id=\"c2\" label=\"East\"/></concept-list><concept-appearance-list><concept-appearance id=\"c1\" x=\"40\" y=\"60\"/>"
			+ "<concept-appearance id=\"c2\" x=\"1100\" y=\"60\"/></concept-appearance-list></map></cmap>";

	/**
	 * Each test gets its own working directory, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by tests that start the application; it stays null in the test that drives
	 * JComponentVista alone, which is why exit checks it.
	 */
	Core core;
	/**
	 * Job.print appends one image per page here, in page order.
	 */
	final List<BufferedImage> printed = new ArrayList<BufferedImage>();

	/** The printer: each page it is sent, drawn into an image. */
	public class Job extends PrinterJob {
		/**
		 * Holds the pageable from setPageable, which must be called before print, since render
		 * reads page counts and formats from it.
		 */
		Pageable _p;
		public void setPageable(Pageable p) { _p = p; }
		/**
		 * Renders every page at once rather than sending anything to a device, so the test can
		 * inspect the result after printAnother returns.
		 */
		public void print() throws PrinterException { printed.addAll(render(_p)); }
		/**
		 * Returns true without showing a dialog, so the print proceeds as if the user had
		 * confirmed.
		 */
		public boolean printDialog() { return true; }
		/**
		 * Both setPrintable forms ignore their input; only the pageable path yields pages.
		 */
		public void setPrintable(Printable p) {}
		public void setPrintable(Printable p, PageFormat pf) {}
		public PageFormat pageDialog(PageFormat pf) { return pf; }
		public PageFormat defaultPage(PageFormat pf) { return pf; }
		public PageFormat validatePage(PageFormat pf) { return pf; }
		public void setCopies(int n) {}
		public int getCopies() { return 1; }
		public String getUserName() { return ""; }
		public void setJobName(String s) {}
		public String getJobName() { return ""; }
		public void cancel() {}
		public boolean isCancelled() { return false; }
	}

	/**
	 * Each image is sized to the full page in points, one pixel per point, and the page's
	 * printable draws into it at index i. For example, a default PageFormat (Letter, 612 by 792)
	 * gives a 612 by 792 image.
	 */
	static List<BufferedImage> render(Pageable p) throws PrinterException {
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		for (int i = 0; i < p.getNumberOfPages(); i++) {
			PageFormat pf = p.getPageFormat(i);
			BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// A TYPE_INT_RGB image starts black, so without this white fill every pixel would
			// count as ink.
			g.setColor(Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			p.getPrintable(i).print(g, pf, i);
			pages.add(img);
		}
		return pages;
	}

	/** The bounds of what is drawn (not white) on a page. */
	static Rectangle ink(BufferedImage img) {
		// Scans column by column; the first non-white pixel starts a 1 by 1 rectangle and each
		// later one grows it, so a blank page returns null.
		Rectangle r = null;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) {
					if (r == null) r = new Rectangle(x, y, 1, 1);
					else r.add(x, y);
				}
		return r;
	}

	File mapsDir() throws Exception {
		// Creates wd/My Maps; callers pass its parent, wd, to Main.start as the working directory.
		File maps = tmp.newFolder("wd", "My Maps");
		Files.write(new File(maps, "Wide.cxl").toPath(), CXL.getBytes(StandardCharsets.UTF_8));
		return maps;
	}

	@After
	public void exit() {
		if (core != null)
			core.exit();
	}

	@Test
	public void previewTwoPagesWideThenPrintSendsTheMapAcrossTwoPages() throws Exception {
		// Opens Wide.cxl through the folder browser, which makes a CMapWnd whose first menu holds
		// Print Preview....
		core = Main.start(mapsDir().getParent());
		LocalResourceManagerMod lrm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		((FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement()).openMap(lrm.getResourceInfo(new File(lrm.getRootFolder(), "Wide.cxl")));
		CMapWnd wnd = (CMapWnd) core.getAllWndInstances("CMapWnd").nextElement();
		JMenu file = wnd.getJMenuBar().getMenu(0);
		JMenuItem preview = null;
		// getItem returns null for entries that are not menu items, such as separators, hence the
		// null check.
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i) != null && "Print Preview...".equals(file.getItem(i).getText()))
				preview = file.getItem(i);
		JMenuItem p = preview;
		// doClick(0) presses the item on the event thread with no visible press delay.
		SwingUtilities.invokeAndWait(() -> p.doClick(0));
		CMapPrintPreviewDLG dlg = null;
		// Polls up to 100 times, 50 ms apart, for the preview dialog to become visible.
		for (int i = 0; i < 100 && dlg == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof CMapPrintPreviewDLG && w.isVisible()) dlg = (CMapPrintPreviewDLG) w;
		CMapPrintPreviewDLG d = dlg;
		SwingUtilities.invokeAndWait(() -> {
			// Sets 2 pages wide by 1 high, then closes with code 1, the same code the batch test
			// uses to keep only the layout.
			d.setPageLayout(2, 1);
			d.close(1);
		});
		// The layout reaches the static iPgsWide only after the dialog closes, so the test waits
		// for it before printing.
		for (int i = 0; i < 100 && CMapPrintingMod.iPgsWide != 2; i++)
			Thread.sleep(50);

		CMapPrintingMod mod = (CMapPrintingMod) core.getModule(CMapPrintingMod.class.getName());
		// The fake job makes printAnother render into printed instead of reaching a real printer.
		mod._pj = new Job();
		GraphicalConceptMap gcm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef();
		mod.printAnother(gcm);
		assertEquals(2, printed.size());
		PageFormat pf = CMapPrintingMod._pageFormat;
		// The map's canvas width is spread over two imageable widths. With an imageable width of
		// 468 and a canvas 1200 wide, for example, s is 0.78: West's x of 40 lands 31.2 points
		// into page 0, and East's 1100 becomes 858, minus one page width, so 390 points into page
		// 1.
		double s = 2 * pf.getImageableWidth() / gcm.getCanvasWidth();
		int y = (int) (pf.getImageableY() + 60 * s);
		assertTrue(ink(printed.get(0)).contains(pf.getImageableX() + 40 * s, y));
		// Page 1 shows the map shifted left by one imageable width.
		assertTrue(ink(printed.get(1)).contains(pf.getImageableX() + 1100 * s - pf.getImageableWidth(), y));
	}

	@Test
	public void pagesWideAndHighBoundTheScaleAndThePagesCoverTheWholeMap() throws Exception {
		ConceptMap cm = CXLImporter.getDecodedMapWithXcp(new ByteArrayInputStream(CXL.getBytes(StandardCharsets.UTF_8)));
		SimpleCMapComp scmc = new SimpleCMapComp((GraphicalConceptMap) cm.getSelectedGraphicalRepRef());
		// The component is sized to its preferred size so the vista sees the whole map; an unsized
		// component is 0 by 0.
		scmc.setSize(scmc.getPreferredSize());
		PageFormat pf = new PageFormat();
		JComponentVista jcv = new JComponentVista(scmc, pf);
		// One page: the ink must reach from the first tenth to past nine tenths of the imageable
		// width, so the map is scaled to fill it.
		jcv.scaleToFit(1, 1);
		Rectangle r = ink(render(jcv).get(0));
		assertEquals(1, jcv.getNumberOfPages());
		assertTrue(r.x < pf.getImageableX() + pf.getImageableWidth() / 10 && r.getMaxX() > pf.getImageableX() + pf.getImageableWidth() * 0.9);

		jcv.scaleToFit(2, 1);
		List<BufferedImage> pages = render(jcv);
		assertEquals(2, pages.size());
		assertTrue(ink(pages.get(0)).x < pf.getImageableX() + pf.getImageableWidth() / 10);
		assertTrue(ink(pages.get(1)).getMaxX() > pf.getImageableX() + pf.getImageableWidth() * 0.9);

		// Allowing a second page high still gives one page, since the wide map's width already
		// bounds the scale.
		jcv.scaleToFit(1, 2);
		assertEquals(1, jcv.getNumberOfPages());
	}

	@Test
	public void pageFormatAndDpiComeBackAfterARestartAndTheVectorFormReadsBack() throws Exception {
		String wd = tmp.getRoot().getPath();
		core = Main.start(wd);
		PageFormat pf = new PageFormat();
		Paper a4 = new Paper();
		a4.setSize(595, 842);
		a4.setImageableArea(20, 30, 555, 780);
		pf.setPaper(a4);
		pf.setOrientation(PageFormat.LANDSCAPE);
		// A landscape A4 page with 20 and 30 point margins, set directly on the module's static
		// field.
		CMapPrintingMod._pageFormat = pf;
		CMapPrintPreviewDLG.setPrinterDPI(600);
		core.exit();
		// The statics are cleared after exit so that the values seen after the restart can only
		// come from what the first run stored.
		CMapPrintingMod._pageFormat = null;
		CMapPrintPreviewDLG.setPrinterDPI(72);

		core = Main.start(wd);
		CMapPrintingMod mod = (CMapPrintingMod) core.getModule(CMapPrintingMod.class.getName());
		assertEquals(mod.getVectorFromPageFormat(pf), mod.getVectorFromPageFormat(CMapPrintingMod._pageFormat));
		assertEquals(600, CMapPrintPreviewDLG.getPrinterDPI());
		assertEquals(mod.getVectorFromPageFormat(pf), mod.getVectorFromPageFormat(mod.getPageFormatFromVector(mod.getVectorFromPageFormat(pf))));
	}

	/** The dialog showing other than the given one, once one shows within tries * 50 ms. */
	static Dialog dialogBesides(Window not, int tries) throws Exception {
		for (int i = 0; i < tries; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && w != not) return (Dialog) w;
		return null;
	}

	@Test
	public void aBatchPrintThatKeepsOnlyTheLayoutOrWhosePrintDialogIsClosedClaimsNoMapPrinted() throws Exception {
		core = Main.start(mapsDir().getParent());
		FolderBrowserWnd fb = (FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement();
		SwingUtilities.invokeAndWait(() -> ((FBTree) fb.getComponentShowing()).setSelectionRow(1));
		JMenuItem print = fb.getJMenuBar().getMenu(0).getItem(0);
		assertEquals("Print...", print.getText());
		// Round 1 closes the preview with code 1; round 2 closes it with code 2, which brings up
		// the print dialog, and the test closes that by a window-closing event.
		for (int close = 1; close <= 2; close++) {
			SwingUtilities.invokeAndWait(() -> print.doClick(0));
			CMapPrintPreviewDLG d = (CMapPrintPreviewDLG) dialogBesides(null, 100);
			// Copied into an effectively final local so the lambda can use it.
			int c = close;
			SwingUtilities.invokeAndWait(() -> d.close(c));
			if (close == 2) { // the print dialog (with no printer, its note that none was found) is closed
				Dialog pd = dialogBesides(d, 100);
				SwingUtilities.invokeAndWait(() -> pd.dispatchEvent(new WindowEvent(pd, WindowEvent.WINDOW_CLOSING)));
			}
			// No further dialog may show within about a second, so no message claims that a map
			// was printed.
			assertNull(dialogBesides(d, 20));
		}
	}
}
