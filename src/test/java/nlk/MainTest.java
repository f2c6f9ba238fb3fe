/*
 * Exercises the application that Main.start opens over a temporary working directory holding a "My
 * Maps" folder with two small concept maps and an empty subfolder. Each test starts a fresh Core
 * in setup and exits it afterwards. Catcher objects registered for chosen module events record
 * each event delivered to them in the shared posted list, and tests read that list by index in
 * arrival order. The readerOf and save helpers post a request to the local resource manager and
 * block until its reply arrives. The tests cover the folder tree and its selection events, reading
 * and saving maps, saving from a map window's File menu, and writing settings when the last window
 * closes.
 */
package nlk;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.cmap.CMapWnd;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.ResourceNode;
import nlk.resourceManager.LocalResourceManagerMod;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Core core;
	FolderBrowserWnd fb;
	Module rm;
	/**
	 * Shared by every Catcher and written from whichever thread delivers events, hence the
	 * synchronized wrapper; because tests read it by index, the order of registrations and UI
	 * actions decides each event's position.
	 */
	final List<ModuleEvt> posted = Collections.synchronizedList(new ArrayList<ModuleEvt>());

	/**
	 * Builds a minimal map with two concepts joined through one "has" phrase, all at x 50 and
	 * stacked at y 40, 100 and 160; title and labels are pasted in unescaped, so they must not
	 * contain quotes or XML markup, and other tests rely on the exact label="has" text.
	 */
	static String cxl(String title, String c1, String c2) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmap><res-meta><title>" + title + "</title></res-meta><map>"
				+ "<concept-list><concept id=\"c1\" label=\"" + c1 + "\"/><concept id=\"c2\" label=\"" + c2 + "\"/></concept-list>"
				+ "<linking-phrase-list><linking-phrase id=\"p1\" label=\"has\"/></linking-phrase-list>"
				+ "<connection-list><connection id=\"k1\" from-id=\"c1\" to-id=\"p1\"/><connection id=\"k2\" from-id=\"p1\" to-id=\"c2\"/></connection-list>"
				+ "<concept-appearance-list><concept-appearance id=\"c1\" x=\"50\" y=\"40\"/><concept-appearance id=\"c2\" x=\"50\" y=\"160\"/></concept-appearance-list>"
				+ "<linking-phrase-appearance-list><linking-phrase-appearance id=\"p1\" x=\"50\" y=\"100\"/></linking-phrase-appearance-list>"
				+ "</map></cmap>";
	}

	/**
	 * An inner class so it can reach posted; the method name must match the "hndl" string passed
	 * to registerForModuleEvt.
	 */
	public class Catcher {
		public void hndl(ModuleEvt e) { posted.add(e); }
	}

	@Before
	public void startOnTwoMapsAndAFolder() throws Exception {
		// The maps folder is wd/My Maps and Main.start gets its parent wd, so the working
		// directory contains the maps folder.
		File maps = tmp.newFolder("wd", "My Maps");
		Files.write(new File(maps, "Plants.cxl").toPath(), cxl("Plants", "Plant", "Leaf").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(maps, "Animals.cxl").toPath(), cxl("Animals", "Animal", "Leg").getBytes(StandardCharsets.UTF_8));
		// Asserting the mkdir guarantees Sub exists, giving the browser root three children.
		assertTrue(new File(maps, "Sub").mkdir());
		core = Main.start(maps.getParent());
		fb = (FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement();
		rm = core.getModule(LocalResourceManagerMod.class.getName());
		// Registered in setup so every test records selection changes from its start.
		core.registerForModuleEvt(rm, new ViewNodeSelectedEvt(), new Catcher(), "hndl", 1);
		core.registerForModuleEvt(rm, new ViewNodeDeselectedEvt(), new Catcher(), "hndl", 1);
	}

	@After
	public void exit() {
		core.exit();
	}

	@Test
	public void folderBrowserShowsThePlaceAndSelectionPostsTheNodesInfo() throws Exception {
		FBTree tree = (FBTree) fb.getComponentShowing();
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < root.getChildCount(); i++)
			names.add(root.getChildAt(i).toString());
		assertEquals("My Maps", root.toString());
		// The folder comes first, then the maps in alphabetical order, so index 2 below is Plants.
		assertEquals(List.of("Sub", "Animals", "Plants"), names);

		ResourceNode plants = (ResourceNode) root.getChildAt(2);
		// The test relies on the selection event already being in posted once invokeAndWait
		// returns, so it reads index 0 without polling.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(new Object[] { root, plants })));
		ViewNodeSelectedEvt sel = (ViewNodeSelectedEvt) posted.get(0);
		assertSame(fb, sel._folderBrowserWnd);
		assertSame(plants.getResourceInfo(), sel._resourceInfo);
		assertEquals("x-cmap/x-storable", sel._resourceInfo.getResourceMIMETypeRef().toString());
		assertTrue(sel._isLocal);
		assertFalse(sel._isFolder);

		// Child 0 is the Sub folder, so this second event reports a folder.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(new Object[] { root, root.getChildAt(0) })));
		assertTrue(((ViewNodeSelectedEvt) posted.get(1))._isFolder);
		SwingUtilities.invokeAndWait(() -> tree.clearSelection());
		assertSame(fb, ((ViewNodeDeselectedEvt) posted.get(2))._folderBrowserWnd);

		// Registered only now so the show event lands at index 3, after the two selections and the
		// deselection.
		core.registerForModuleEvt(rm, new ShowResourceInWnd_Res_ResInfoEvt(), new Catcher(), "hndl", 1);
		fb.openMap(plants.getResourceInfo());
		ShowResourceInWnd_Res_ResInfoEvt show = (ShowResourceInWnd_Res_ResInfoEvt) posted.get(3);
		// labels sorts, so "Leaf" precedes "Plant" whatever order the map holds them in.
		assertEquals(List.of("Leaf", "Plant"), labels((ConceptMap) show.resource));
		assertEquals(plants.getResourceInfo().getResourceId(), show.resInfo.getResourceId());
	}

	/**
	 * Collects concept labels and sorts them, letting comparisons ignore the map's enumeration
	 * order.
	 */
	static List<String> labels(ConceptMap cm) {
		List<String> labels = new ArrayList<String>();
		for (Object c : Collections.list(cm.getConceptRefs()))
			labels.add(((Concept) c).getLabel());
		Collections.sort(labels);
		return labels;
	}

	/**
	 * Posts a reader request for the local server as guest and waits up to 5000 ms; the reply
	 * carries either a reader or an exception.
	 */
	GetResourceReaderRepEvt readerOf(ObjectId resourceId) throws Exception {
		EventSynchronizer es = new EventSynchronizer(core, rm);
		es.addEventToPost(new GetResourceReaderEvt(rm, ServerList.getServerList().getLocalServerId(), null, resourceId, "guest", "guest", null));
		es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
		es.setTimeout(5000);
		es.go(0, 17);
		return (GetResourceReaderRepEvt) es.getReplyEvent();
	}

	@Test
	public void readerOfAKnownMapReadsItAndAnUnknownIdGivesAnException() throws Exception {
		ResourceInfo root = ((LocalResourceManagerMod) rm).getResourceInfo(((LocalResourceManagerMod) rm).getRootFolder());
		Vector<ResourceInfo> toc = new FolderFetcher(core, rm).getFolderTOC(root.getCachedServerId(), root.getResourceId(), "guest", "guest", null);
		// Index 2 is taken as Plants, the same position as in the tree, which the label check
		// below confirms.
		ResourceInfo plants = toc.get(2);

		GetResourceReaderRepEvt rep = readerOf(plants.getResourceId());
		assertNull(rep._exception);
		ConceptMap cm = (ConceptMap) rep._resourceReader.readResource();
		assertEquals(List.of("Leaf", "Plant"), labels(cm));
		assertEquals(plants.getResourceId(), cm.getResourceInfoRef().getResourceId());
		// A map read from a folder caches that folder's id as its project id, here the root
		// folder.
		assertEquals(root.getResourceId(), cm.getResourceInfoRef().getCachedProjectId());

		// A freshly made ObjectId matches no resource, so the reply holds ItemNotFoundXcp and no
		// reader.
		rep = readerOf(new ObjectId());
		assertTrue(rep._exception instanceof ItemNotFoundXcp);
		assertNull(rep._resourceReader);
	}

	SaveResourceRepEvt save(ConceptMap cm) throws Exception {
		EventSynchronizer es = new EventSynchronizer(core, rm);
		es.addEventToPost(new SaveResourceEvt(rm, cm));
		es.addExpectedReplyEvent(new SaveResourceRepEvt());
		es.setTimeout(5000);
		es.go(0, 17);
		return (SaveResourceRepEvt) es.getReplyEvent();
	}

	@Test
	public void savingANewMapWritesItIntoItsFolderAndTheBrowserShowsIt() throws Exception {
		LocalResourceManagerMod lrm = (LocalResourceManagerMod) rm;
		File sub = new File(lrm.getRootFolder(), "Sub");
		ConceptMap cm = (ConceptMap) readerOf(lrm.getId(new File(lrm.getRootFolder(), "Plants.cxl")))._resourceReader.readResource();
		// Only cm is passed to save, yet ri's id is checked afterwards, so constructing ri must
		// attach it to cm; cacheProjectId names Sub as the target folder.
		ResourceInfo ri = new ResourceInfo(cm, "Trees", "", "", "", LocalResourceManagerMod.CMAP_MIME_TYPE);
		ri.cacheProjectId(lrm.getId(sub));
		assertNull(save(cm)._exception);
		assertEquals(lrm.getId(new File(sub, "Trees.cxl")), ri.getResourceId());
		assertEquals(List.of("Leaf", "Plant"), labels((ConceptMap) readerOf(ri.getResourceId())._resourceReader.readResource()));
		// An empty task flushes work already queued on the event thread, so the tree's refresh has
		// run before it is read.
		SwingUtilities.invokeAndWait(() -> {});
		TreeNode root = (TreeNode) ((FBTree) fb.getComponentShowing()).getModel().getRoot();
		// Child 0 of the root is Sub, and its only child is the new Trees map.
		assertEquals("Trees", root.getChildAt(0).getChildAt(0).toString());

		ri = new ResourceInfo(cm, "Lost", "", "", "", LocalResourceManagerMod.CMAP_MIME_TYPE);
		// A folder id that matches nothing makes the save fail with ItemNotFoundXcp.
		ri.cacheProjectId(new ObjectId());
		assertTrue(save(cm)._exception instanceof ItemNotFoundXcp);
	}

	@Test
	public void openingAMapShowsItInAMapWindowAndFileSaveWritesItBack() throws Exception {
		// Registered before opening, so the window-shown event is index 0 and the pre-save event
		// index 1.
		for (ModuleEvt e : List.of(new ResourceWndShownEvt(), new CMapSaveMapPreEvt(), new SaveResourceEvt()))
			core.registerForModuleEvt(rm, e, new Catcher(), "hndl", 1);
		LocalResourceManagerMod lrm = (LocalResourceManagerMod) rm;
		File plants = new File(lrm.getRootFolder(), "Plants.cxl");
		fb.openMap(lrm.getResourceInfo(plants));
		CMapWnd wnd = (CMapWnd) ((ResourceWndShownEvt) posted.get(0)).resWnd;
		assertEquals("Plants", wnd.getTitle());
		ConceptMap cm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		assertEquals(List.of("Leaf", "Plant"), labels(cm));

		((Concept) cm.getConceptRefs().nextElement()).setLabel("Tree");
		JMenu file = wnd.getJMenuBar().getMenu(0);
		assertEquals("Save", file.getItem(0).getText());
		// doClick(0) presses the menu item without the visible press delay.
		SwingUtilities.invokeAndWait(() -> file.getItem(0).doClick(0));
		// Save is delivered asynchronously, so this polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && posted.stream().noneMatch(e -> e instanceof SaveResourceEvt); i++)
			Thread.sleep(50);
		assertSame(wnd.getCMapComponentInFocus(), ((CMapSaveMapPreEvt) posted.get(1))._cmapComp);
		assertTrue(posted.stream().anyMatch(e -> e instanceof SaveResourceEvt)); // the browser's refresh may post its deselection first
		assertTrue(labels((ConceptMap) readerOf(lrm.getId(plants))._resourceReader.readResource()).contains("Tree"));
	}

	@Test
	public void closingTheLastWindowSavesTheSettings() throws Exception {
		CMapSettings settings = (CMapSettings) core.getAppSettings();
		settings.put("printer.dpi.value", Integer.valueOf(300));
		// Destroying the only window must write the settings; a new CMapSettings on the same
		// directory reads them back from disk.
		core.destroyWnd(fb);
		assertEquals(Integer.valueOf(300), new CMapSettings(settings.getWorkingDirectory()).get("printer.dpi.value"));
	}
}
