/*
 * Drives the Spell Checker dialog from a map window's Tools menu, using the dictionaries in the
 * test resources and a personal dictionary kept under the working directory. Setup writes one map
 * whose labels mix misspelled words, a number and an uppercase word, then starts the application
 * and opens that map. The helpers find the dialog among open windows, check the word and
 * suggestion it shows, and press a button. Once the dialog closes, the map's labels are read back.
 */
package nlk;

import static org.junit.Assert.*;

import core.base.Core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.Node;
import nlk.cmap.CMapWnd;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.spellChecker.DictionaryManager;
import nlk.spellChecker.SpellCheckerMod;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tools/Spell Checker in a map window, over the small dictionary of the test resources. */
public class SpellCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Core core;
	File wd;
	CMapWnd wnd;
	JDialog dlg;

	@Before
	public void openAMapWithMisspelledWords() throws Exception {
		wd = tmp.newFolder("wd");
		File maps = new File(wd, "My Maps");
		maps.mkdir();
		File map = new File(maps, "Spell.cxl");
		// Swaps the "has" phrase for "hass blorg roots oot"; the concepts become "Plnt blorg" and
		// "zorb roots 42 QZX".
		Files.write(map.toPath(), MainTest.cxl("Spell", "Plnt blorg", "zorb roots 42 QZX").replace("\"has\"", "\"hass blorg roots oot\"")
				.getBytes(StandardCharsets.UTF_8));
		start();
		LocalResourceManagerMod lrm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		((FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement()).openMap(lrm.getResourceInfo(map));
		wnd = (CMapWnd) core.getAllWndInstances("CMapWnd").nextElement();
	}

	/**
	 * Kept apart from setup so a test can exit and start again; the dictionaries are initialized
	 * after each start from the resource folder, which must sit on the file system for the URI to
	 * convert to a File.
	 */
	void start() throws Exception {
		core = Main.start(wd.getPath());
		String dicts = new File(getClass().getResource("/nlk/spellChecker/dicts").toURI()).getPath();
		DictionaryManager.initialize(dicts, ((SpellCheckerMod) core.getModule("SpellCheckerMod")).locatePersonalDictsDir());
	}

	@After
	public void exit() {
		core.exit();
	}

	/**
	 * Walks every descendant depth first, each parent before its children, which fixes the indices
	 * part uses.
	 */
	static List<Component> parts(Container c) {
		List<Component> all = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			all.add(k);
			if (k instanceof Container)
				all.addAll(parts((Container) k));
		}
		return all;
	}

	<T> T part(Class<T> type, int i) {
		// Returns the i-th component of the type in walk order; text field 0 shows the text with
		// the word selected and field 1 the replacement.
		return (T) parts(dlg).stream().filter(type::isInstance).toArray()[i];
	}

	/** Waits for the dialog to show the word, with its first suggestion (else itself) to change to, then presses the button. */
	void answer(String word, String changeTo, String button) throws Exception {
		// Polls up to 200 × 50 ms = 10 s for a showing dialog titled "Spell Checker"; once found,
		// dlg is kept and later calls skip the search while it still shows.
		for (int i = 0; i < 200 && (dlg == null || !dlg.isShowing()); i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Spell Checker".equals(((JDialog) w).getTitle()))
					dlg = (JDialog) w;
			Thread.sleep(50);
		}
		assertEquals(word, part(JTextField.class, 0).getSelectedText());
		assertEquals(changeTo, part(JTextField.class, 1).getText());
		// Matches the button by its exact text; get throws if no button has it.
		AbstractButton b = (AbstractButton) parts(dlg).stream().filter(c -> c instanceof AbstractButton && ((AbstractButton) c).getText().equals(button)).findFirst().get();
		SwingUtilities.invokeAndWait(() -> b.doClick(0));
	}

	void spellCheck() throws Exception {
		JMenuBar bar = wnd.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals("Tools")) {
				JMenu tools = bar.getMenu(i);
				for (int j = 0; j < tools.getItemCount(); j++)
					if (tools.getItem(j) != null && tools.getItem(j).getText().startsWith("Spell")) {
						// A copy the lambda can capture, since j changes.
						int k = j;
						SwingUtilities.invokeAndWait(() -> tools.getItem(k).doClick(0));
					}
			}
	}

	List<String> labels() throws Exception {
		// Waits up to 10 s for the dialog to be disposed, so dlg must already have been set by
		// answer.
		for (int i = 0; i < 200 && dlg.isDisplayable(); i++)
			Thread.sleep(50);
		ConceptMap cm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		List<String> labels = new ArrayList<String>();
		for (Object n : Collections.list(cm.getConceptRefs()))
			labels.add(((Node) n).getLabel());
		// Only the first linking phrase is read; the map has just one.
		labels.add(((Node) cm.getLinkingPhraseRefs().nextElement()).getLabel());
		Collections.sort(labels);
		return labels;
	}

	@Test
	public void toolsSpellCheckerReplacesIgnoresAllAndAddsToThePersonalDictionary() throws Exception {
		spellCheck();
		answer("Plnt", "Plant", "Replace");
		answer("blorg", "blorg", "Ignore All");
		answer("hass", "has", "Replace");
		answer("oot", "root", "Replace"); // in place, not inside "roots"
		answer("zorb", "zorb", "Add");
		// Uppercase sorts before lowercase in String order, so "Plant blorg" comes ahead of "has
		// blorg roots root".
		assertEquals(List.of("Plant blorg", "has blorg roots root", "zorb roots 42 QZX"), labels());
		// The personal dictionary file holds exactly the one added word.
		assertEquals(List.of("zorb"), Files.readAllLines(new File(wd, "dictionaries/test.txt").toPath()));
	}

	@Test
	public void numbersAndUppercaseWordsAreAskedAboutUnlessTheOptionsIgnoreThem() throws Exception {
		CMapSettings settings = (CMapSettings) core.getAppSettings();
		// With both options off, 42 and QZX are asked about as well.
		settings.put("spellChecker.ignoreNumbers", "false");
		settings.put("spellChecker.ignoreUppercase", "false");
		CMapComponent cmc = wnd.getCMapComponentInFocus();
		for (Object ge : Collections.list(cmc.getAllGraphicalEntitys()))
			if (ge instanceof GraphicalConcept && ((GraphicalConcept) ge).getNodeLabel().startsWith("zorb"))
				SwingUtilities.invokeAndWait(() -> cmc.selectGraphicalEntity((GraphicalConcept) ge));
		spellCheck();
		answer("zorb", "zorb", "Ignore");
		answer("42", "42", "Ignore");
		answer("QZX", "QZX", "Cancel");
		// Every label is unchanged: Ignore edits nothing and Cancel ends the check.
		assertEquals(List.of("Plnt blorg", "hass blorg roots oot", "zorb roots 42 QZX"), labels());
	}

	@Test
	public void aWordAddedIsRightAfterARestart() throws Exception {
		// The word is unknown before adding and no personal dictionary file exists yet.
		assertFalse(DictionaryManager.getDictionary().isCorrect("zorb"));
		assertFalse(new File(wd, "dictionaries/test.txt").exists());
		DictionaryManager.getDictionary().addWord("zorb");
		core.exit();
		// The restart rebuilds the dictionaries, so zorb must be read back from the personal file,
		// while blorg stays unknown.
		start();
		assertTrue(DictionaryManager.getDictionary().isCorrect("zorb"));
		assertFalse(DictionaryManager.getDictionary().isCorrect("blorg"));
	}
}
