/*
 * End-to-end tests of map image export: each test starts the application on a temporary folder
 * holding two maps, chooses an Export menu item, and answers the file dialog and the message panes
 * by polling the open windows. The exported files are then read back with ImageIO and checked for
 * drawn pixels. Swing work goes through invokeAndWait or invokeLater, so the test thread never
 * touches components off the Swing thread.
 */
package nlk;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.CoreWnd;
import core.util.CoreProgressDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.base.GraphicalConceptMap;
import nlk.cmap.CMapExportDlg;
import nlk.cmap.CMapWnd;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceManager.LocalResourceManagerMod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Core core;
	FolderBrowserWnd fb;
	File out;

	@Before
	public void startOnTwoMaps() throws Exception {
		// Maps go into "wd/My Maps", and Main.start is given the "wd" folder.
		File maps = tmp.newFolder("wd", "My Maps");
		for (String[] m : new String[][] { { "Plants", "Plant", "Leaf" }, { "Animals", "Animal", "Leg" } })
			Files.write(new File(maps, m[0] + ".cxl").toPath(), MainTest.cxl(m[0], m[1], m[2]).getBytes(StandardCharsets.UTF_8));
		out = tmp.newFolder("out");
		core = Main.start(maps.getParent());
		// The first folder browser window the core lists.
		fb = (FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement();
	}

	@After
	public void exit() {
		core.exit();
	}

	/**
	 * Opens Plants.cxl through the folder browser and returns the first map window, the only one
	 * open in these tests.
	 */
	CMapWnd openPlants() throws Exception {
		LocalResourceManagerMod lrm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		fb.openMap(lrm.getResourceInfo(new File(lrm.getRootFolder(), "Plants.cxl")));
		return (CMapWnd) core.getAllWndInstances("CMapWnd").nextElement();
	}

	/**
	 * Walks a menu path by item text; a JPopupMenu is descended into without using up a path part,
	 * since a JMenu's sub-elements are its popup. Yields null when no item matches.
	 */
	static JMenuItem item(MenuElement m, String... path) {
		for (MenuElement c : m.getSubElements())
			if (c instanceof JPopupMenu)
				return item(c, path);
			else if (((JMenuItem) c).getText().equals(path[0]))
				return path.length == 1 ? (JMenuItem) c : item(c, Arrays.copyOfRange(path, 1, path.length));
		return null;
	}

	/** Chooses File/Export/<format> and returns the export dialog it shows. */
	CMapExportDlg export(CoreWnd wnd, String format) throws Exception {
		// Item text is the format plus " Image...", e.g. "PNG Image...".
		JMenuItem it = item(wnd.getJMenuBar(), "File", "Export", format + " Image...");
		SwingUtilities.invokeAndWait(() -> it.doClick(0));
		return showing(CMapExportDlg.class);
	}

	/**
	 * Polls every showing window up to 200 times, 50 ms apart, about 10 seconds in all.
	 */
	static <T> T showing(Class<T> cls) throws Exception {
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows()) {
				T t = w.isShowing() ? find(w, cls) : null;
				if (t != null)
					return t;
			}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	/**
	 * Depth-first search that also tests c itself.
	 */
	static <T> T find(Component c, Class<T> cls) {
		if (cls.isInstance(c))
			return cls.cast(c);
		for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T t = find(k, cls);
			if (t != null)
				return t;
		}
		return null;
	}

	static void approve(CMapExportDlg dlg, File f) {
		// invokeLater rather than invokeAndWait: approving may show a modal message, which would
		// keep the test thread blocked until someone answers it.
		SwingUtilities.invokeLater(() -> {
			dlg.setSelectedFile(f);
			dlg.approveSelection();
		});
	}

	/** Answers the message or question shown with option value; returns its text. */
	static String answer(int value) throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		// Setting the value of a pane shown in a JOptionPane dialog closes that dialog.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return String.valueOf(pane.getMessage());
	}

	/**
	 * Counts pixels whose low (blue) byte is below 100 and expects more than 50 of them, with a
	 * white bottom-right corner.
	 */
	static void assertDrawn(BufferedImage img) {
		int dark = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				dark += (img.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
		assertTrue(dark > 50);
		assertEquals(0xffffff, img.getRGB(img.getWidth() - 1, img.getHeight() - 1) & 0xffffff);
	}

	@Test
	public void aMapWindowExportsItsMapAsAnImageOfTheMapsSize() throws Exception {
		CMapWnd wnd = openPlants();
		approve(export(wnd, "PNG"), new File(out, "plants"));
		// The name "plants" gets ".png" added.
		assertEquals("plants was exported as PNG.", answer(0));
		BufferedImage img = ImageIO.read(new File(out, "plants.png"));
		GraphicalConceptMap gcm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef();
		assertEquals(gcm.getCanvasWidth(), img.getWidth());
		assertEquals(gcm.getCanvasHeight(), img.getHeight());
		assertDrawn(img);
	}

	@Test
	public void anInvalidNameIsRefusedAndAFileInUseIsReplacedOnlyWhenConfirmed() throws Exception {
		File old = new File(out, "Plants.png");
		// Writes text, not an image, so a replaced file can be told apart.
		Files.writeString(old.toPath(), "old");
		CMapExportDlg dlg = export(openPlants(), "PNG");
		// The invalid name only shows a message; the dialog stays open for the next try.
		approve(dlg, new File(out, "a?b"));
		assertTrue(answer(0).startsWith("A name may not contain any of these characters: \\ / : * ?"));
		approve(dlg, old);
		assertEquals("A file of that name exists. Replace it?", answer(JOptionPane.NO_OPTION));
		// Lets queued Swing events run before checking that the dialog is still up and the file
		// untouched.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(dlg.isShowing());
		assertEquals("old", Files.readString(old.toPath()));

		approve(dlg, old);
		answer(JOptionPane.YES_OPTION);
		assertEquals("Plants was exported as PNG.", answer(0));
		assertDrawn(ImageIO.read(old));
		// Only the replaced file remains, with no extra file beside it.
		assertEquals(List.of("Plants.png"), Arrays.asList(out.list()));
	}

	@Test
	public void twoMapsSelectedInTheFolderBrowserAreExportedIntoAFolder() throws Exception {
		FBTree tree = (FBTree) fb.getComponentShowing();
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(new TreePath[] { new TreePath(new Object[] { root, root.getChildAt(0) }),
				new TreePath(new Object[] { root, root.getChildAt(1) }) }));
		// For several maps a folder is approved, and each map gets its own .jpg file.
		approve(export(fb, "JPEG"), out);
		assertEquals("The maps were exported into " + out + ".", answer(0));
		for (String map : List.of("Animals", "Plants"))
			assertDrawn(ImageIO.read(new File(out, map + ".jpg")));
	}

	@Test
	public void cancelDuringAnExportClosesTheProgressDialogAndCutsNoFile() throws Exception {
		approve(export(openPlants(), "PNG"), new File(out, "plants"));
		Thread[] saver = new Thread[1];
		CoreProgressDialog[] cpd = new CoreProgressDialog[1];
		// The saver waits for this Swing thread to draw the map when Cancel is pressed.
		SwingUtilities.invokeAndWait(() -> {
			// Up to 200 tries, 25 ms apart: waits until the "CMapEditMod-ImageSaver" thread is
			// inside invokeAndWait. Since this task holds the Swing thread, the saver stays
			// blocked while Cancel is pressed.
			for (int i = 0; i < 200 && (saver[0] == null || !Arrays.toString(saver[0].getStackTrace()).contains("invokeAndWait")); i++) {
				try { Thread.sleep(25); } catch (InterruptedException e) {}
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().equals("CMapEditMod-ImageSaver")) saver[0] = t;
			}
			for (Window w : Window.getWindows())
				if (w instanceof CoreProgressDialog) cpd[0] = (CoreProgressDialog) w;
			// The first button found in the progress dialog.
			find(cpd[0], JButton.class).doClick(0);
		});
		saver[0].join(5000);
		// Gives the dialog time to close before the check; the exported image must still be
		// complete.
		Thread.sleep(1500);
		assertFalse(cpd[0].isShowing());
		assertDrawn(ImageIO.read(new File(out, "plants.png")));
	}
}
