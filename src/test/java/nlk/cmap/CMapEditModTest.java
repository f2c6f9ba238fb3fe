/*
 * These tests drive a real map window with mouse and key events built by hand and dispatched on
 * the Swing event thread. They then check the model, the selection, the menus and the saved files.
 * Before each test the program starts in a temporary working directory holding Sun.cxl and
 * Sky.cxl. A Catcher is registered with CMapEditMod for five event types, so each test can read
 * what was posted. open finds the new window from the last ResourceWndShownEvt. choose clears the
 * event log, clicks a menu item and waits for a CMapChangedEvt, so the assertions that follow see
 * the finished edit.
 */
package nlk.cmap;

import static org.junit.Assert.*;
import static java.awt.event.InputEvent.*;
import static java.awt.event.MouseEvent.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import core.base.Core;
import core.event.ModuleEvt;
import nlk.Main;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceReference;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDraggingEntityEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapMouseClickedEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.profile.ProfileDialog;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.xml.CXLImporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Editing in a map window of the joined program, on Sun -gives-> Light, and Heat on its own. */
public class CMapEditModTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps a concept list and any further map XML, such as linking phrases, connections,
	 * appearances or style sheets, into a minimal CXL document.
	 */
	static String cxl(String concepts, String rest) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmap><map><concept-list>" + concepts + "</concept-list>" + rest + "</map></cmap>";
	}

	/**
	 * Sun at (100, 60), gives at (100, 160) and Light at (100, 260) form one column, and Heat
	 * stands alone at (300, 60); connection k1 runs from Sun to gives and k2 from gives to Light.
	 */
	static final String SUN = cxl("<concept id=\"c1\" label=\"Sun\"/><concept id=\"c2\" label=\"Light\"/><concept id=\"c3\" label=\"Heat\"/>",
			"<linking-phrase-list><linking-phrase id=\"p1\" label=\"gives\"/></linking-phrase-list>"
			+ "<connection-list><connection id=\"k1\" from-id=\"c1\" to-id=\"p1\"/><connection id=\"k2\" from-id=\"p1\" to-id=\"c2\"/></connection-list>"
			+ "<concept-appearance-list><concept-appearance id=\"c1\" x=\"100\" y=\"60\"/><concept-appearance id=\"c2\" x=\"100\" y=\"260\"/>"
			+ "<concept-appearance id=\"c3\" x=\"300\" y=\"60\"/></concept-appearance-list>"
			+ "<linking-phrase-appearance-list><linking-phrase-appearance id=\"p1\" x=\"100\" y=\"160\"/></linking-phrase-appearance-list>");

	Core core;
	CMapEditMod mod;
	File maps;
	CMapWnd wnd;
	CMapComponent cmc;
	/**
	 * The list is synchronized so the test thread can poll and clear it while events are added to
	 * it.
	 */
	final List<ModuleEvt> posted = Collections.synchronizedList(new ArrayList<ModuleEvt>());

	/**
	 * This is the handler object, registered with the method name "hndl"; it only records each
	 * event in posted.
	 */
	public class Catcher {
		public void hndl(ModuleEvt e) { posted.add(e); }
	}

	@Before
	public void openMap() throws Exception {
		maps = tmp.newFolder("wd", "My Maps");
		Files.write(new File(maps, "Sun.cxl").toPath(), SUN.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(maps, "Sky.cxl").toPath(), cxl("<concept id=\"s\" label=\"Sky\"/>", "").getBytes(StandardCharsets.UTF_8));
		core = Main.start(maps.getParent());
		mod = (CMapEditMod) core.getModule(CMapEditMod.class.getName());
		for (ModuleEvt e : List.of(new ResourceWndShownEvt(), new CMapChangedEvt(), new CMapMouseClickedEvt(), new CMapDraggingEntityEvt(), new CMapDroppedEntityEvt()))
			core.registerForModuleEvt(mod, e, new Catcher(), "hndl", 1);
		// This must come after the registration, because open reads the ResourceWndShownEvt from
		// the log.
		wnd = open("Sun.cxl");
		cmc = wnd.getCMapComponentInFocus();
	}

	@After
	public void exit() {
		core.exit();
	}

	CMapWnd open(String name) throws Exception {
		LocalResourceManagerMod lrm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		((FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement()).openMap(lrm.getResourceInfo(new File(maps, name)));
		// Takes the window from the newest logged event, which is expected to be the
		// ResourceWndShownEvt for this map.
		CMapWnd w = (CMapWnd) ((ResourceWndShownEvt) posted.get(posted.size() - 1)).resWnd;
		// Paints the whole 800x600 area once on the event thread before the test uses the window.
		SwingUtilities.invokeAndWait(() -> w.getCMapComponentInFocus().paintImmediately(0, 0, 800, 600));
		return w;
	}

	GraphicalNode node(CMapComponent c, String label) {
		// Scans every graphical entity of c for a node with this label and returns null when none
		// matches.
		for (Enumeration e = c.getAllGraphicalEntitys(); e.hasMoreElements();) {
			Object ge = e.nextElement();
			if (ge instanceof GraphicalNode && label.equals(((GraphicalNode) ge).getNodeLabel()))
				return (GraphicalNode) ge;
		}
		return null;
	}

	GraphicalNode node(String label) {
		return node(cmc, label);
	}

	/**
	 * Returns the labels sorted, keeping duplicates, so the paste test can expect two "Sun"
	 * entries.
	 */
	List<String> labels(CMapComponent c, Enumeration nodes) {
		List<String> l = new ArrayList<String>();
		for (Object n : Collections.list(nodes))
			l.add(((Node) n).getLabel());
		Collections.sort(l);
		return l;
	}

	List<String> concepts(CMapComponent c) {
		return labels(c, c.getGraphicalConceptMapRef().getConceptMapRef().getConceptRefs());
	}

	List<Object> selected() {
		return Collections.list(cmc.getSelectedGraphicalEntitys());
	}

	/**
	 * Converts the centre of the entity's bounds from map coordinates to component coordinates,
	 * which is where the dispatched mouse events are aimed.
	 */
	Point at(GraphicalEntity ge) {
		Rectangle r = ge.getBounds(cmc.getDrawingContext());
		return cmc.MapToComponent(new Point((int) r.getCenterX(), (int) r.getCenterY()));
	}

	void mouse(int id, Point p, int mods, int clicks) throws Exception {
		// The button is BUTTON3 when the modifiers include the right-button mask and BUTTON1
		// otherwise.
		SwingUtilities.invokeAndWait(() -> cmc.dispatchEvent(new MouseEvent(cmc, id, System.currentTimeMillis(), mods, p.x, p.y, clicks, false,
				(mods & BUTTON3_DOWN_MASK) != 0 ? BUTTON3 : BUTTON1)));
	}

	void click(Point p, int mods, int clicks) throws Exception {
		// The press carries BUTTON1_DOWN_MASK; the release and click do not, because the button is
		// already up.
		mouse(MOUSE_PRESSED, p, mods | BUTTON1_DOWN_MASK, clicks);
		mouse(MOUSE_RELEASED, p, mods, clicks);
		mouse(MOUSE_CLICKED, p, mods, clicks);
	}

	/** Presses at the first point, drags through the others and releases at the last. */
	void drag(int mods, Point... pts) throws Exception {
		mouse(MOUSE_PRESSED, pts[0], mods | BUTTON1_DOWN_MASK, 1);
		for (int i = 1; i < pts.length; i++)
			mouse(MOUSE_DRAGGED, pts[i], mods | BUTTON1_DOWN_MASK, 0);
		mouse(MOUSE_RELEASED, pts[pts.length - 1], mods, 1);
	}

	void keys(int mods, int... codes) throws Exception {
		// Focus is requested and waited for, so cmc is the focus owner when the keys arrive.
		SwingUtilities.invokeAndWait(() -> cmc.requestFocus());
		waitFor(() -> cmc.isFocusOwner());
		for (int code : codes)
			SwingUtilities.invokeAndWait(() -> cmc.dispatchEvent(new KeyEvent(cmc, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code,
					code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z ? Character.toLowerCase((char) code) : KeyEvent.CHAR_UNDEFINED)));
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 seconds), and returns quietly on timeout,
	 * leaving the next assertion to report the failure.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(50);
	}

	JMenuItem item(CMapWnd w, String... path) {
		// Walks the menu bar one path step at a time by text, and only a JMenu opens its items for
		// the next step.
		Component[] items = w.getJMenuBar().getComponents();
		JMenuItem found = null;
		for (String text : path) {
			for (Component c : items)
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
					found = (JMenuItem) c;
			if (found instanceof JMenu)
				items = ((JMenu) found).getMenuComponents();
		}
		return found;
	}

	/** Chooses the item and waits for the selection change its handler posts at its end, and the menus' votes. */
	void choose(CMapWnd w, String... path) throws Exception {
		// Clearing the log first means the wait below sees only events from this choice.
		posted.clear();
		JMenuItem item = item(w, path);
		assertTrue(String.join("/", path) + " enabled", item.isEnabled());
		SwingUtilities.invokeAndWait(() -> item.doClick(0));
		waitFor(() -> posted.stream().anyMatch(e -> e instanceof CMapChangedEvt));
		// This empty call lets anything queued on the event thread run before the caller asserts.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void clickShiftClickRectangleLassoAndSelectAllSelect() throws Exception {
		GraphicalNode sun = node("Sun"), heat = node("Heat"), light = node("Light");
		// One click selects Sun, posts a CMapChangedEvt for this component and ends with a
		// mouse-clicked event for Sun.
		click(at(sun), 0, 1);
		assertEquals(List.of(sun), selected());
		assertSame(cmc, ((CMapChangedEvt) posted.stream().filter(e -> e instanceof CMapChangedEvt).findFirst().get())._cmapComp);
		assertSame(sun, ((CMapMouseClickedEvt) posted.get(posted.size() - 1))._ge);

		// The rectangle from (20, 30) to (360, 90) covers Sun and Heat at y 60 but not Light at y
		// 260.
		drag(0, new Point(20, 30), new Point(360, 90));
		assertTrue(selected().containsAll(List.of(sun, heat)));
		assertFalse(selected().contains(light));
		// With control held, the four points trace a lasso around Light, and Light then replaces
		// the earlier selection.
		drag(CTRL_DOWN_MASK, new Point(40, 230), new Point(160, 230), new Point(160, 290), new Point(40, 290));
		assertTrue(selected().contains(light));
		assertFalse(selected().contains(sun));

		// Select All / Concepts picks exactly three entities, the concepts Sun, Light and Heat.
		choose(wnd, "Edit", "Select All", "Concepts");
		assertEquals(3, selected().size());
	}

	@Test
	public void shiftClickAddsAndRemoves() throws Exception {
		GraphicalNode sun = node("Sun"), heat = node("Heat");
		click(at(sun), 0, 1);
		// Shift-click adds Heat after Sun, keeping the order of selection, and a second
		// shift-click on Sun removes it.
		click(at(heat), SHIFT_DOWN_MASK, 1);
		assertEquals(List.of(sun, heat), selected());
		click(at(sun), SHIFT_DOWN_MASK, 1);
		assertEquals(List.of(heat), selected());
	}

	@Test
	public void dragArrowKnobAndControlPointsMoveAndReshape() throws Exception {
		GraphicalNode sun = node("Sun");
		// Dragging Sun's centre by (40, 20) moves its location from (100, 60) to (140, 80).
		drag(0, at(sun), new Point(at(sun).x + 40, at(sun).y + 20));
		assertEquals(new Point(140, 80), new Point(sun.getX(), sun.getY()));
		assertSame(sun, ((CMapDraggingEntityEvt) posted.stream().filter(e -> e instanceof CMapDraggingEntityEvt).findFirst().get())._ge);
		assertTrue(posted.stream().anyMatch(e -> e instanceof CMapDroppedEntityEvt));
		// The drag posts dragging and dropped events, and the last logged event is a
		// CMapEntityLocationModifiedEvt.
		assertTrue(posted.get(posted.size() - 1) instanceof CMapEntityLocationModifiedEvt);
		// The right arrow nudges the selected node by 1, from 140 to 141.
		keys(0, KeyEvent.VK_RIGHT);
		assertEquals(141, sun.getX());

		int width = sun.getBounds(cmc.getDrawingContext()).width;
		// Dragging the resize knob 10 pixels to the right widens the node by more than 10.
		Point knob = sun.getResizePoint(cmc.getDrawingContext(), GraphicalNode.RESIZE_KNOB);
		drag(0, knob, new Point(knob.x + 10, knob.y));
		assertTrue(sun.getBounds(cmc.getDrawingContext()).width > width + 10);

		GraphicalConnection k2 = (GraphicalConnection) ((Connection) node("Light").getNodeRef().getIncomingConnectionRefs().nextElement())
				.getSelectedGraphicalRepRef();
		// (100, 215) lies on k2 between gives at y 160 and Light at y 260; the double click adds a
		// control point there, the drag moves it to (150, 215), and a double click on it removes
		// it.
		click(new Point(100, 215), 0, 1);
		click(new Point(100, 215), 0, 2);
		drag(0, new Point(100, 215), new Point(150, 215));
		assertEquals(List.of(new Point(150, 215)), Collections.list(k2.getControlPointRefs()));
		click(new Point(150, 215), 0, 2);
		assertFalse(k2.getControlPointRefs().hasMoreElements());
	}

	@Test
	public void lockedNodesDoNotMove() throws Exception {
		GraphicalNode sun = node("Sun");
		// Sun is locked directly in the model, so both the drag and the down arrow leave it at
		// (100, 60).
		sun.getNodeRef().setNodeLocked(true);
		drag(0, at(sun), new Point(at(sun).x + 40, at(sun).y));
		keys(0, KeyEvent.VK_DOWN);
		assertEquals(new Point(100, 60), new Point(sun.getX(), sun.getY()));
	}

	@Test
	public void doubleClickMakesAConceptThatTakesTypedTextAndSaveWritesIt() throws Exception {
		// A double click on empty space at (300, 250) creates a concept there in text edit mode;
		// the typed keys become its label, and a click elsewhere ends editing.
		click(new Point(300, 250), 0, 1);
		click(new Point(300, 250), 0, 2);
		assertTrue(cmc.isInTextEditMode());
		keys(0, KeyEvent.VK_M, KeyEvent.VK_O, KeyEvent.VK_O, KeyEvent.VK_N);
		click(new Point(500, 400), 0, 1);
		assertFalse(cmc.isInTextEditMode());
		assertEquals(new Point(300, 250), new Point(node("moon").getX(), node("moon").getY()));
		// After the edit, the map's resource info holds 1 under MAP_MODIFIED.
		assertEquals(1, cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getTrans("MAP_MODIFIED"));

		JMenuItem save = item(wnd, "File", "Save");
		SwingUtilities.invokeAndWait(() -> save.doClick(0));
		File f = new File(maps, "Sun.cxl");
		// The file is polled until it contains the new label before its contents are checked.
		waitFor(() -> new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("moon"));
		assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("label=\"moon\""));
	}

	/**
	 * Selects gn, repaints, and returns the point 13 pixels above the top of its bounds at their
	 * horizontal centre, where the mini bar is grabbed.
	 */
	Point miniBar(GraphicalNode gn) throws Exception {
		click(at(gn), 0, 1);
		SwingUtilities.invokeAndWait(() -> cmc.paintImmediately(0, 0, 800, 600));
		Rectangle r = gn.getBounds(cmc.getDrawingContext());
		return cmc.MapToComponent(new Point((int) r.getCenterX(), r.y - 13));
	}

	@Test
	public void draggingTheMiniBarLinksThroughALinkingPhraseOrToANewConcept() throws Exception {
		GraphicalNode sun = node("Sun"), heat = node("Heat");
		// Dragging from Sun's mini bar onto Heat inserts a new linking phrase between them and
		// leaves it in text edit mode.
		drag(0, miniBar(sun), at(heat));
		Node lp = (Node) ((Connection) heat.getNodeRef().getIncomingConnectionRefs().nextElement()).getFirstNodeRef();
		assertSame(sun.getNodeRef(), ((Connection) lp.getIncomingConnectionRefs().nextElement()).getFirstNodeRef());
		assertEquals("????", lp.getLabel());
		assertTrue(cmc.isInTextEditMode());

		// Dragging from Heat's mini bar to empty space adds a new concept, so there are four
		// concepts and, counting gives, three linking phrases.
		drag(0, miniBar(heat), new Point(300, 250));
		assertEquals(List.of("????", "Heat", "Light", "Sun"), concepts(cmc));
		assertEquals(3, Collections.list(cmc.getGraphicalConceptMapRef().getConceptMapRef().getLinkingPhraseRefs()).size());
	}

	@Test
	public void withoutLinkingPhrasesANewLinkIsOneConnection() throws Exception {
		JMenuItem prefs = item(wnd, "Edit", "Preferences...");
		// invokeLater returns at once, so the test thread can go on to wait for the dialog that
		// this click opens.
		SwingUtilities.invokeLater(() -> prefs.doClick(0));
		JTabbedPane tabs = PreferencesTest.await(JTabbedPane.class);
		CMapEditPreferencesPanel p = (CMapEditPreferencesPanel) tabs.getComponentAt(tabs.indexOfTab("Editing"));
		SwingUtilities.invokeAndWait(() -> p._jcbAddLinkingPhrases.setSelected(false));
		PreferencesTest.click(PreferencesTest.await(ProfileDialog.class), "OK");
		// Waits until the panel's flag shows the changed setting before dragging.
		waitFor(() -> p._bDoNotAddLinkingPhrases);
		GraphicalNode sun = node("Sun"), heat = node("Heat");
		drag(0, miniBar(sun), at(heat));
		// With the option off, Sun links straight to Heat, and gives stays the only linking
		// phrase.
		assertSame(sun.getNodeRef(), ((Connection) heat.getNodeRef().getIncomingConnectionRefs().nextElement()).getFirstNodeRef());
		assertEquals(1, Collections.list(cmc.getGraphicalConceptMapRef().getConceptMapRef().getLinkingPhraseRefs()).size());
	}

	@Test
	public void deleteKeyAndCopyPasteWithinAndBetweenMaps() throws Exception {
		click(at(node("Heat")), 0, 1);
		keys(0, KeyEvent.VK_DELETE);
		assertEquals(List.of("Light", "Sun"), concepts(cmc));

		CMapWnd sky = open("Sky.cxl");
		CMapComponent skyc = sky.getCMapComponentInFocus();
		click(at(node("Sun")), 0, 1);
		// Sun, gives and Light are all selected, so the copy holds both connections together with
		// their end nodes.
		click(at(node("gives")), SHIFT_DOWN_MASK, 1);
		click(at(node("Light")), SHIFT_DOWN_MASK, 1);
		choose(wnd, "Edit", "Copy");
		choose(sky, "Edit", "Paste");
		assertEquals(List.of("Light", "Sky", "Sun"), concepts(skyc));
		List<Connection> pasted = Collections.list(skyc.getGraphicalConceptMapRef().getConceptMapRef().getConnectionRefs());
		assertEquals(2, pasted.size());
		for (Connection c : pasted) {
			GraphicalConnection gc = (GraphicalConnection) c.getSelectedGraphicalRepRef();
			// Each pasted connection's graphical ends must be the pasted nodes in the Sky window,
			// found there by label.
			assertSame(node(skyc, c.getFirstNodeRef().getLabel()), gc.getFirstGraphicalNodeRef());
			assertSame(node(skyc, c.getSecondNodeRef().getLabel()), gc.getSecondGraphicalNodeRef());
		}

		click(at(node("Sun")), 0, 1);
		choose(wnd, "Edit", "Copy");
		// Copying and pasting within the same map adds a second Sun.
		choose(wnd, "Edit", "Paste");
		assertEquals(List.of("Light", "Sun", "Sun"), concepts(cmc));
	}

	/** Cloud pasted from Rain.cxl, whose _Default_ sheet is yellow, into Sky.cxl, whose own is blue, then File/Save. */
	@Test
	public void pastingFromAStyledMapAndSavingKeepsEachMapsOwnStyle() throws Exception {
		// The first %s is the concept id and the second is the _Default_ sheet's background
		// colour, given as four comma-separated components.
		String sheet = "<concept-appearance-list><concept-appearance id=\"%s\" x=\"100\" y=\"60\" stylesheet-id=\"_Default_\"/></concept-appearance-list>"
				+ "<style-sheet-list><style-sheet id=\"_Default_\" name=\"_Default_\"><concept-style background-color=\"%s\"/></style-sheet></style-sheet-list>";
		Files.write(new File(maps, "Rain.cxl").toPath(), cxl("<concept id=\"c\" label=\"Cloud\"/>", String.format(sheet, "c", "255,230,0,255")).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(maps, "Sky.cxl").toPath(), cxl("<concept id=\"s\" label=\"Sky\"/>", String.format(sheet, "s", "180,220,255,255")).getBytes(StandardCharsets.UTF_8));
		CMapWnd rain = open("Rain.cxl"), sky = open("Sky.cxl");
		cmc = rain.getCMapComponentInFocus();
		click(at(node("Cloud")), 0, 1);
		choose(rain, "Edit", "Copy");
		choose(sky, "Edit", "Paste");
		JMenuItem save = item(sky, "File", "Save");
		SwingUtilities.invokeAndWait(() -> save.doClick(0));
		File f = new File(maps, "Sky.cxl");
		waitFor(() -> new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("Cloud"));

		// The saved file is read back with the importer, and each concept's background colour is
		// resolved from its own sheet against the map's sheet.
		ConceptMap back = CXLImporter.getDecodedMapWithXcp(new FileInputStream(f));
		DrawingContext dc = new DrawingContext();
		dc.styleSheet = ((GraphicalConceptMap) back.getSelectedGraphicalRepRef()).getStyleSheet();
		List<String> colors = new ArrayList<String>();
		for (Object c : Collections.list(back.getConceptRefs())) {
			GraphicalNode gn = (GraphicalNode) ((Node) c).getSelectedGraphicalRepRef();
			colors.add(((Node) c).getLabel() + " " + ((Color) dc.get(gn.getStyleType() + ".background.color", gn.getStyleSheet())).getRGB());
		}
		Collections.sort(colors);
		// The pasted Cloud keeps Rain's colour, while Sky keeps its own.
		assertEquals(List.of("Cloud " + new Color(255, 230, 0).getRGB(), "Sky " + new Color(180, 220, 255).getRGB()), colors);
	}

	@Test
	public void pastingPlainTextMakesASelectedConcept() throws Exception {
		// Plain text on the system clipboard pastes as a concept named after the text, which
		// becomes the only selected entity.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Star"), null);
		choose(wnd, "Edit", "Paste");
		assertEquals(List.of(node("Star")), selected());
	}

	/** A group of web pages under gn, with one link to a page. */
	GraphicalResourceLink webLink(GraphicalNode gn, boolean bTransient) throws Exception {
		// Both the group and the link get the transient flag, and the reference is built from
		// three fresh ObjectIds.
		GraphicalResourceGroup grg = CMapCreationHelper.addResourceGroup(gn, null, null, "rg:text/html", null, null, null, null, bTransient);
		return CMapCreationHelper.addResourceLink(grg, null, null, new ResourceReference(new ObjectId(), new ObjectId(), new ObjectId()),
				"page", null, "page.html", null, new MIMEType("text/html"), null, null, null, null, bTransient);
	}

	@Test
	public void pastingACopiedTransientLinkOnAConceptAddsItThere() throws Exception {
		GraphicalNode heat = node("Heat");
		// copyGraphicalEntity copies the link without going through the menu; the paste then
		// targets the selected Heat.
		cmc.copyGraphicalEntity(webLink(node("Sun"), true));
		click(at(heat), 0, 1);
		choose(wnd, "Edit", "Paste");
		// Heat ends up with exactly one transient group, holding one transient link.
		List<Object> groups = Collections.list(heat.getNodeRef().getTransientResourceGroupRefs());
		assertEquals(1, groups.size());
		assertEquals(1, ((ResourceGroup) groups.get(0)).getTransientResourceLinkCount());
	}

	@Test
	public void mergingANormalLinkIntoTheBaseConceptsTransientGroupMakesTheGroupNormal() throws Exception {
		GraphicalNode heat = node("Heat"), light = node("Light");
		// Heat is selected first and is the concept that remains; its group holds a transient
		// link, while Light's link is normal.
		ResourceGroup rg = webLink(heat, true).getGraphicalResourceGroupRef().getResourceGroupRef();
		webLink(light, false);
		click(at(heat), 0, 1);
		click(at(light), SHIFT_DOWN_MASK, 1);
		choose(wnd, "Format", "Merge Concepts");
		assertEquals(List.of("Heat", "Sun"), concepts(cmc));
		// After the merge, rg counts one normal link and is listed among Heat's normal groups
		// rather than its transient ones.
		assertEquals(1, rg.getResourceLinkCount());
		assertTrue(heat.getNodeRef().containsResourceGroup(rg.getId()));
		assertFalse(heat.getNodeRef().containsTransientResourceGroup(rg.getId()));
	}

	@Test
	public void formatMenuAlignsMergesReversesAndLocks() throws Exception {
		GraphicalNode sun = node("Sun"), heat = node("Heat"), light = node("Light");
		// With nothing selected, Lock Editing is disabled.
		assertFalse(item(wnd, "Format", "Lock Editing").isEnabled());
		click(at(heat), 0, 1);
		click(at(light), SHIFT_DOWN_MASK, 1);
		// Align Left gives Light the same left edge as Heat.
		choose(wnd, "Format", "Align", "Left");
		assertEquals(heat.getBounds(cmc.getDrawingContext()).x, light.getBounds(cmc.getDrawingContext()).x);
		// Merging keeps Heat, and Light's incoming link from gives now points at Heat.
		choose(wnd, "Format", "Merge Concepts");
		assertEquals(List.of("Heat", "Sun"), concepts(cmc));
		assertEquals("gives", ((Connection) heat.getNodeRef().getIncomingConnectionRefs().nextElement()).getFirstNodeRef().getLabel());

		click(at(node("gives")), 0, 1);
		// Reversing the link direction of gives makes it point at Sun.
		choose(wnd, "Format", "Reverse Link Direction");
		assertEquals("gives", ((Connection) sun.getNodeRef().getIncomingConnectionRefs().nextElement()).getFirstNodeRef().getLabel());

		click(at(sun), 0, 1);
		// Lock Editing and Unlock Editing set and clear Sun's locked flag through the menu.
		choose(wnd, "Format", "Lock Editing");
		assertTrue(sun.getNodeRef().getNodeLocked());
		choose(wnd, "Format", "Unlock Editing");
		assertFalse(sun.getNodeRef().getNodeLocked());
	}
}
