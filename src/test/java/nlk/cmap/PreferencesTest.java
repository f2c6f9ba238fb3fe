/*
 * Tests the editing-preferences panel. Options changed in the Preferences dialog are dropped on
 * Cancel, stored on OK and applied again after a restart. Importing a style sheet rejects a file
 * that is not one, reports when the chosen file does not exist, and otherwise makes the imported
 * sheet the default for new maps. Each test starts the application in a fresh working directory
 * and exits it afterwards. Static options on CMapComponent, CMapCreationHelper and the panel
 * outlive a test, so they are reset each time. Helpers find a showing component by class and
 * button text and click it later on the event thread.
 */
package nlk.cmap;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.CoreWnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import nlk.Main;
import nlk.base.ExtColor;
import nlk.base.GraphicalConceptMap;
import nlk.base.StyleSheet;
import nlk.profile.ProfileDialog;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapSettings;
import nlk.xml.CXLExporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The style-sheet key for a concept's background color, used to tell whether the imported
	 * style sheet became the default.
	 */
	static final String BACKGROUND = "nlk.base.graphicalconcept.background.color";

	File wd;
	Core core;

	@Before
	public void start() throws Exception {
		wd = tmp.newFolder("wd");
		core = Main.start(wd.getPath());
	}

	@After
	public void exit() {
		core.exit();
		// Without this reset, a value one test left in the static options would carry into the
		// next test.
		resetStatics();
	}

	/** The panel's and the component's shared options, back to their built-in values. */
	static void resetStatics() {
		CMapComponent.setAllowResizingNodes(true);
		// The same null goes both to the panel's field and to the helper's default style sheet.
		CMapCreationHelper.setDefaultStyleSheet(CMapEditPreferencesPanel._defaultStyleSheet = null);
		// The chained assignment zeroes all four positions.
		CMapComponent._iFromPos = CMapComponent._iToPos = CMapEditPreferencesPanel._iFromPos = CMapEditPreferencesPanel._iToPos = 0;
	}

	/** The first showing component of class c (a window or within one), waiting for it to show. */
	static <T extends Component> T await(Class<T> c) throws Exception {
		// Polls up to 200 times, 50 ms apart (about 10 s), searching each showing window depth
		// first, and fails with the class name if nothing appears.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, c, null) : null;
				if (found != null)
					return found;
			}
		throw new AssertionError("no " + c.getSimpleName() + " shown");
	}

	static <T extends Component> T find(Component comp, Class<T> c, String text) {
		// When text is given, comp is cast to AbstractButton, so c must then be a button type or
		// the cast fails.
		if (c.isInstance(comp) && (text == null || text.equals(((AbstractButton) comp).getText())))
			return c.cast(comp);
		if (comp instanceof Container)
			for (Component child : ((Container) comp).getComponents()) {
				T found = find(child, c, text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(Container in, String text) {
		AbstractButton b = find(in, AbstractButton.class, text);
		// invokeLater rather than invokeAndWait: a click that opens a modal dialog would block the
		// event-thread call until the dialog closed, and the test could not reach it.
		SwingUtilities.invokeLater(() -> b.doClick(0));
	}

	CMapEditPreferencesPanel openPreferences() throws Exception {
		CoreWnd fb = core.getAllWndInstances("FolderBrowserWnd").nextElement();
		for (int i = 0; i < fb.getJMenuBar().getMenuCount(); i++)
			if (fb.getJMenuBar().getMenu(i).getText().equals("Edit"))
				click(fb.getJMenuBar().getMenu(i).getPopupMenu(), "Preferences...");
		JTabbedPane tabs = await(JTabbedPane.class);
		// The Editing tab's component is the edit-preferences panel.
		return (CMapEditPreferencesPanel) tabs.getComponentAt(tabs.indexOfTab("Editing"));
	}

	void pressAndWaitClosed(String button) throws Exception {
		ProfileDialog dlg = await(ProfileDialog.class);
		click(dlg, button);
		// Waits up to about 5 s for the dialog to hide.
		for (int i = 0; i < 100 && dlg.isShowing(); i++)
			Thread.sleep(50);
	}

	@Test
	public void optionsSetInEditPreferencesAreSavedAndTakeEffectAgainAfterARestart() throws Exception {
		CMapEditPreferencesPanel p = openPreferences();
		assertTrue(SwingUtilities.isDescendingFrom(p._jcbAddLinkingPhrases, p)); // the linking-phrase option is on the panel
		SwingUtilities.invokeAndWait(() -> p._jcbAllowResizingOfNodes.setSelected(false));
		pressAndWaitClosed("Cancel");
		// Cancel must discard the unchecked box, so reopening shows it checked again.
		assertTrue(openPreferences()._jcbAllowResizingOfNodes.isSelected());
		SwingUtilities.invokeAndWait(() -> {
			p._jcbAllowResizingOfNodes.setSelected(false);
			p._jcbAddLinkingPhrases.setSelected(false);
			p._jcbUseLatestChanges.setSelected(false);
			p._jcmbFromPos.setSelectedIndex(3);
			p._jcmbToPos.setSelectedIndex(7);
		});
		pressAndWaitClosed("OK");
		// Reading the settings afresh from wd checks what was stored, not the running
		// application's in-memory copy.
		CMapSettings saved = new CMapSettings(wd.getPath());
		assertEquals("false", saved.get(CMapEditPreferencesPanel.PREF_SHOW_RESIZE_KNOB));
		// The key records the opposite of the box, so unchecking "add linking phrases" stores
		// true.
		assertEquals("true", saved.get(CMapEditPreferencesPanel.PREF_DONT_ADD_LINKING_PHRASES));
		assertEquals("false", saved.get(CMapEditPreferencesPanel.PREF_USE_LATEST_CHANGES));

		core.exit();
		// Reset before the restart so that false, 3 and 7 below can only come from the saved
		// settings.
		resetStatics();
		core = Main.start(wd.getPath());
		CMapEditPreferencesPanel q = ((CMapEditMod) core.getModule(CMapEditMod.class.getName()))._prefsPanel;
		assertFalse(q._bAllowResizingOfNodes);
		assertTrue(q._bDoNotAddLinkingPhrases);
		assertFalse(q._bUseLatestChanges);
		assertEquals(3, CMapComponent._iFromPos);
		assertEquals(7, CMapComponent._iToPos);
	}

	/**
	 * Selects f, approves it asynchronously, waits for the message pane, dismisses it with OK and
	 * returns its text, which must be a String.
	 */
	String approveAndReadMessage(JFileChooser chooser, File f) throws Exception {
		SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(f));
		SwingUtilities.invokeLater(() -> chooser.approveSelection());
		JOptionPane msg = await(JOptionPane.class);
		click(msg, "OK");
		return (String) msg.getMessage();
	}

	@Test
	public void importRefusesAFileThatIsNotAStyleSheetAndSaysWhenNoFileIsChosenThenTakesAStyleSheet() throws Exception {
		openPreferences();
		click(await(ProfileDialog.class), "Import...");
		JFileChooser chooser = await(JFileChooser.class);
		// notes.cxl first holds plain text; later the same file gets a real style sheet written
		// into it.
		File text = tmp.newFile("notes.cxl");
		Files.writeString(text.toPath(), "not a map");
		assertEquals("The file chosen is not a style sheet.", approveAndReadMessage(chooser, text));
		// A file that does not exist yields the no-file message instead.
		assertEquals("No file was chosen.", approveAndReadMessage(chooser, new File(wd, "none.cxl")));
		// Neither refused file may leave a pending imported style sheet.
		assertNull(CMapEditPreferencesPanel._tempDefaultStyleSheet);

		StyleSheet red = CMapCreationHelper.getDefaultStyleSheet().mergeWithParent();
		red.put(BACKGROUND, new ExtColor(255, 0, 0));
		CXLExporter.writeEncodedStyleSheet(red, text.getPath());
		SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(text));
		SwingUtilities.invokeLater(() -> chooser.approveSelection());
		pressAndWaitClosed("OK");
		// A map created after OK picks up the imported sheet, so its background is red.
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(null, null, "", "", -1, -1, null, null, null, null, null);
		assertEquals(new ExtColor(255, 0, 0), gcm.getStyleSheet().get(BACKGROUND));
	}

	@Test
	public void linkingPhraseOptionIsReadUnderItsNameBeforeTheOldOne() throws Exception {
		CMapEditMod mod = (CMapEditMod) core.getModule(CMapEditMod.class.getName());
		CMapSettings settings = (CMapSettings) core.getAppSettings();
		// Only the older key is stored, so the new panel must fall back to it.
		settings.put("editor.dont.add.linkingphrases", "true");
		CMapEditPreferencesPanel p = new CMapEditPreferencesPanel(mod);
		assertTrue(p._bDoNotAddLinkingPhrases);
		p._jcbAddLinkingPhrases.setSelected(true);
		// okSelected stores the choice under the current key.
		p.okSelected(null);
		assertEquals("false", settings.get(CMapEditPreferencesPanel.PREF_DONT_ADD_LINKING_PHRASES));
		// The current key's false now wins over the old key's true, which is still stored.
		assertFalse(new CMapEditPreferencesPanel(mod)._bDoNotAddLinkingPhrases);
	}
}
