/*
 * These tests check big nodes and grouping in the running program. Each test writes a map of four
 * concepts into a temporary working directory, starts the program there and opens the map through
 * the folder browser. It then chooses menu items and posts module events, as the user interface
 * would. The helpers select nodes by label and post the selection change. They also click menu
 * items and then wait for the handler threads and the Swing event queue, so each assertion sees
 * the finished result. Saving and reopening checks that big node membership and state come back
 * from the file.
 */
package nlk.bigNodes;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.CorePopup;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import nlk.Main;
import nlk.base.Concept;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDraggingEntityEvt;
import nlk.event.cmap.CMapDraggingVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapMouseClickedEvt;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BigNodesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Core core;
	File map;
	CMapWnd wnd;
	CMapComponent cmc;

	@Before
	public void start() throws Exception {
		// The map goes in "My Maps" under "wd", and the program is started with "wd" as its
		// working directory.
		File maps = tmp.newFolder("wd", "My Maps");
		map = new File(maps, "Four.cxl");
		StringBuilder c = new StringBuilder(), a = new StringBuilder();
		// Writes concepts A to D with x set to 60, 160, 260 and 360, and y alternating 60 and 100,
		// so C sits at (260, 60) and D at (360, 100).
		for (int i = 0; i < 4; i++) {
			String l = "ABCD".substring(i, i + 1);
			c.append("<concept id=\"" + l + "\" label=\"" + l + "\"/>");
			a.append("<concept-appearance id=\"" + l + "\" x=\"" + (60 + 100 * i) + "\" y=\"" + (60 + 40 * (i % 2)) + "\"/>");
		}
		Files.write(map.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmap><res-meta><title>Four</title></res-meta><map><concept-list>"
				+ c + "</concept-list><concept-appearance-list>" + a + "</concept-appearance-list></map></cmap>").getBytes(StandardCharsets.UTF_8));
		core = Main.start(maps.getParent());
	}

	@After
	public void exit() {
		core.exit();
	}

	void open() throws Exception {
		// open depends on the folder browser window that the program shows at start.
		FolderBrowserWnd fb = (FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement();
		LocalResourceManagerMod rm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		fb.openMap(rm.getResourceInfo(map));
		// Takes the first map window; saveAndReopen destroys the old window before calling this
		// again.
		wnd = (CMapWnd) Collections.list(core.getAllWndInstances("CMapWnd")).get(0);
		cmc = wnd.getCMapComponentInFocus();
	}

	GraphicalNode node(String label) throws Exception {
		// Searches the concepts by label and returns the concept's representation in the focused
		// map, or null when no label matches.
		for (Object o : Collections.list(cmc.getGraphicalConceptMapRef().getConceptMapRef().getConceptRefs()))
			if (((Concept) o).getLabel().equals(label))
				return (GraphicalNode) ((Concept) o).getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId());
		return null;
	}

	static List<String> members(GraphicalNode big) {
		List<String> l = new ArrayList<String>();
		// Labels are sorted so the comparisons do not depend on the order in which the model
		// stores members.
		for (Object o : Collections.list(big.getNodeRef().getNodeWithinBigNodeRefs()))
			l.add(((Node) o).getLabel());
		Collections.sort(l);
		return l;
	}

	/** Selects the nodes as a click and shift-clicks do, and posts the selection change. */
	void select(String... labels) throws Exception {
		Vector<GraphicalNode> v = new Vector<GraphicalNode>();
		for (String l : labels)
			v.add(node(l));
		// The selection is changed on the event thread, and the empty invokeAndWait below lets any
		// work queued by the posted event run before the caller asserts.
		SwingUtilities.invokeAndWait(() -> {
			cmc.unSelectAllGraphicalEntitys();
			cmc.selectVectorOfEntities(v);
		});
		// The event carries the component, so its handlers can update menu states for the new
		// selection.
		CMapChangedEvt evt = new CMapChangedEvt();
		evt._cmapComp = cmc;
		core.postModuleEvt(evt);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Walks a menu tree by item text and goes into a JMenu's popup with the rest of the path;
	 * elements that are not menu items are skipped, and it returns null when a step has no match.
	 */
	static JMenuItem item(MenuElement menu, String... path) {
		for (MenuElement e : menu.getSubElements()) {
			MenuElement m = e instanceof JMenu ? ((JMenu) e).getPopupMenu() : e;
			if (!(e instanceof JMenuItem) || !((JMenuItem) e).getText().equals(path[0]))
				continue;
			return path.length == 1 ? (JMenuItem) e : item(m, List.of(path).subList(1, path.length).toArray(new String[0]));
		}
		return null;
	}

	/** Chooses the item of the map window's menu bar, and waits for its handlers. */
	void choose(String... path) throws Exception {
		JMenuItem item = item(wnd.getJMenuBar(), path);
		// Fails here if the item is disabled, so a click with no effect is not mistaken for a
		// working action.
		assertTrue(item.isEnabled());
		SwingUtilities.invokeAndWait(() -> item.doClick(0));
		// Joins every live thread whose name starts with "MenuItemChosen", waiting up to 10
		// seconds for each, so the chosen item's work is done before the test goes on.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("MenuItemChosen"))
				t.join(10000);
		SwingUtilities.invokeAndWait(() -> {});
	}

	MouseEvent mouse(Point p, int modifiers) {
		// Builds a left-button release at p with the given modifiers, which the posted events
		// carry to their handlers.
		return new MouseEvent(cmc, MouseEvent.MOUSE_RELEASED, 0, modifiers, p.x, p.y, 1, false, MouseEvent.BUTTON1);
	}

	void saveAndReopen() throws Exception {
		// Reopening after the save reads the map back from the file, so the assertions that follow
		// check what was stored.
		choose("File", "Save");
		core.destroyWnd(wnd);
		open();
	}

	@Test
	public void bigNodeMadeShrunkExpandedFilledEmptiedAndKeptInTheFile() throws Exception {
		open();
		select("A", "B");
		// Create adds a node labelled "Big Node" that holds the selected nodes and starts out
		// expanded around them.
		choose("Tools", "Big Node", "Create");
		GraphicalNode big = node("Big Node");
		assertEquals(List.of("A", "B"), members(big));
		assertTrue(big.isExpanded());
		assertTrue(big.getBounds(cmc.getDrawingContext()).contains(node("A").getBounds(cmc.getDrawingContext())));

		select("Big Node");
		// On an expanded big node this item shrinks it and hides its members.
		choose("Tools", "Big Node", "Expand");
		assertFalse(big.isExpanded());
		assertFalse(node("A").isVisible());

		// A click on the expand/shrink button is simulated by posting a click event at the
		// button's centre, mapped to component coordinates.
		Rectangle btn = big.getBigNodeExpandShrinkBtnBounds(cmc.getDrawingContext());
		CMapMouseClickedEvt click = new CMapMouseClickedEvt();
		click._cmapComp = cmc;
		click._ge = big;
		click._mevt = mouse(cmc.MapToComponent((int) btn.getCenterX(), (int) btn.getCenterY()), 0);
		core.postModuleEvt(click);
		assertTrue(big.isExpanded());
		assertTrue(node("A").isVisible());

		CMapDroppedEntityEvt drop = new CMapDroppedEntityEvt();
		drop._cmapComp = cmc;
		drop._ge = node("C");
		drop._geDropTarget = big;
		// The drop is made with shift held, and the test expects C to join the big node.
		drop._mevt = mouse(new Point(100, 80), InputEvent.SHIFT_DOWN_MASK);
		core.postModuleEvt(drop);
		assertEquals(List.of("A", "B", "C"), members(big));

		select("A");
		choose("Tools", "Big Node", "Remove from Big Node");
		assertNull(node("A").getNodeRef().getParentBigNodeRef());
		assertEquals(List.of("B", "C"), members(big));

		// After the reload the big node still holds B and C and is still expanded.
		saveAndReopen();
		big = node("Big Node");
		assertEquals(List.of("B", "C"), members(big));
		assertTrue(big.isExpanded());

		select("Big Node");
		choose("Tools", "Big Node", "Detach All");
		assertEquals(List.of(), members(big));
		assertNull(node("C").getNodeRef().getParentBigNodeRef());
		saveAndReopen();
		// After Detach All and a reload, no node is a big node and none has a parent big node.
		for (String l : List.of("A", "B", "C", "D", "Big Node"))
			assertFalse(node(l).getNodeRef().isBigNode() || node(l).getNodeRef().getParentBigNodeRef() != null);
	}

	@Test
	public void createIsEnabledOnlyForTwoOrMoreUnlockedNodes() throws Exception {
		open();
		// The same item object is read after each selection change, since the posted events update
		// its enabled state.
		JMenuItem create = item(wnd.getJMenuBar(), "Tools", "Big Node", "Create");
		select("A");
		assertFalse(create.isEnabled());
		// A and B are locked before they are selected, so two nodes are selected yet Create stays
		// disabled.
		Vector<Object> ab = new Vector<Object>(List.of(node("A"), node("B")));
		SwingUtilities.invokeAndWait(() -> cmc.changeEntityEditLockTo(ab, true));
		select("A", "B");
		assertFalse(create.isEnabled());
		// The popup for a multiple selection follows the same rule, and it is hidden again on the
		// event thread.
		CorePopup popup = core.showPopup("CMapWndMultipleEntitiesPopup", wnd, cmc, 10, 10);
		assertFalse(item(popup, "Big Node", "Create").isEnabled());
		SwingUtilities.invokeAndWait(() -> popup.setVisible(false));

		select("C", "D");
		choose("Tools", "Big Node", "Create");
		assertEquals(List.of("C", "D"), members(node("Big Node")));
	}

	/**
	 * Posts a drag of a single node, given as a one-element vector, at (300, 300) with the given
	 * modifiers.
	 */
	void drag(String label, int modifiers) throws Exception {
		CMapDraggingVectorOfEntitiesEvt drag = new CMapDraggingVectorOfEntitiesEvt();
		drag._cmapComp = cmc;
		drag._ge = node(label);
		drag._vEntities = new Vector<Object>(List.of(drag._ge));
		drag._mevt = mouse(new Point(300, 300), modifiers);
		core.postModuleEvt(drag);
	}

	@Test
	public void shiftDragTakesAMemberOutAndAPlainDragOrALockedMemberDoesNot() throws Exception {
		open();
		select("A", "B");
		choose("Tools", "Big Node", "Create");
		// A plain drag leaves A in the big node; a drag with shift takes it out.
		drag("A", 0);
		assertEquals(List.of("A", "B"), members(node("Big Node")));
		drag("A", InputEvent.SHIFT_DOWN_MASK);
		assertEquals(List.of("B"), members(node("Big Node")));

		// a lone locked member, dragged as the only node, stays in, as it does among others
		Vector<Object> b = new Vector<Object>(List.of(node("B")));
		SwingUtilities.invokeAndWait(() -> cmc.changeEntityEditLockTo(b, true));
		// This uses the single-entity drag event rather than the vector form used by drag.
		CMapDraggingEntityEvt one = new CMapDraggingEntityEvt();
		one._cmapComp = cmc;
		one._ge = node("B");
		one._mevt = mouse(new Point(300, 300), InputEvent.SHIFT_DOWN_MASK);
		core.postModuleEvt(one);
		assertEquals(List.of("B"), members(node("Big Node")));
	}

	@Test
	public void groupingMenusComeOnlyWithTheSetting() throws Exception {
		open();
		// Without the setting, the Format menu has no Group item at all.
		assertNull(item(wnd.getJMenuBar(), "Format", "Group"));
		CMapSettings settings = (CMapSettings) core.getAppSettings();
		settings.put("alternative.grouping.allowed", "true");
		settings.put("alternative.grouping.type.default", "tree");
		// The settings are put before a restart on the same working directory, and the test
		// expects them to take effect after it.
		core.exit();
		core = Main.start(settings.getWorkingDirectory());
		open();
		// The default type "tree" shows as the selected item under Group Type.
		assertTrue(item(wnd.getJMenuBar(), "Format", "Group Type", "Tree").isSelected());
		assertFalse(item(wnd.getJMenuBar(), "Format", "Group Type", "Stack").isSelected());

		select("A", "B", "C");
		choose("Format", "Group");
		// Grouping makes the first selected node, A, the parent of the others; in a tree B and C
		// end up below it.
		GraphicalNode a = node("A");
		assertEquals(List.of("B", "C"), members(a));
		assertEquals(Integer.valueOf(2), a.getNodeRef().getGroupType());
		assertTrue(node("B").getY() > a.getY() && node("C").getY() > a.getY());

		choose("Format", "Group Type", "Stack");
		assertFalse(item(wnd.getJMenuBar(), "Format", "Group Type", "Tree").isSelected());
		assertTrue(wnd.getMenuItemState(null, "Format/GroupType/Stack"));
	}

	@Test
	public void aGroupInsideATreeMovesAlongWithItsParentNode() throws Exception {
		// This is the same restart as in the previous test, here with "stack" as the default type.
		CMapSettings settings = (CMapSettings) core.getAppSettings();
		settings.put("alternative.grouping.allowed", "true");
		settings.put("alternative.grouping.type.default", "stack");
		core.exit();
		core = Main.start(settings.getWorkingDirectory());
		open();
		select("B", "C");
		choose("Format", "Group");
		GraphicalNode b = node("B"), c = node("C");
		// Records C's offset from B inside the stack group before B joins A's tree.
		Point under = new Point(c.getX() - b.getX(), c.getY() - b.getY());

		// Switching the type before the second Group makes the new group a tree.
		choose("Format", "Group Type", "Tree");
		select("A", "B", "D");
		choose("Format", "Group");
		assertEquals(List.of("B", "D"), members(node("A")));
		// B started at y 100, so a smaller y shows it was moved up into A's tree.
		assertTrue(b.getY() < 100);
		// C keeps its offset from B, which shows that the nested stack moved together with B.
		assertEquals(under, new Point(c.getX() - b.getX(), c.getY() - b.getY()));
	}
}
