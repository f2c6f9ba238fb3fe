/*
 * Tests link validation over a temporary My Maps folder, where Main.cxl links to an existing map,
 * a map moved into Sub, a missing map, and two URLs on a local HTTP server. Validation runs from
 * the folder browser and from a map window through the Validate Links menu item and its option
 * dialog. Search and Fix repairs the moved map's link and leaves the rest for a manual window;
 * Search Only reports the broken links and leaves files unchanged. Two further tests drive the URL
 * validator and worker cancellation directly on a LinksWorkShop. The server starts before each
 * test and stops afterwards, along with the application if one was started.
 */
package nlk.linkvalidator;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.CoreWnd;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import nlk.Main;
import nlk.base.ResourceLink;
import nlk.cmap.CMapWnd;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceManager.LocalResourceManagerMod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkValidatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	String web;
	Core core;
	File maps;

	@Before
	public void startWebServer() throws Exception {
		// Port 0 lets the system pick a free port; the actual port is read back into web.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			// /ok answers 200; every other path except /nohead answers 404; /nohead answers 405 to
			// HEAD and 200 to other methods. The -1 means no body, so GET /missing gives 404 and
			// HEAD /nohead gives 405.
			ex.sendResponseHeaders(p.equals("/ok") ? 200 : !p.equals("/nohead") ? 404 : ex.getRequestMethod().equals("HEAD") ? 405 : 200, -1);
			ex.close();
		});
		server.start();
		web = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		if (core != null)
			core.exit();
	}

	static String id(String path) {
		// A name-based UUID of the path, so a given path always yields the same id; the fix test
		// checks the application writes these same ids.
		return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * A link to My Maps/<name>.cxl on the local server, given only by ids, so a moved or deleted
	 * file leaves the link pointing nowhere.
	 */
	static String mapLink(String name) {
		return "<resource id=\"" + name + "\" label=\"" + name + "\" resource-name=\"" + name + "\" resource-mimetype=\"x-cmap/x-storable\" resource-server-id=\""
				+ id("local server") + "\" resource-folder-id=\"" + id("My Maps/") + "\" resource-id=\"" + id("My Maps/" + name + ".cxl") + "\"/>";
	}

	static String urlLink(String name, String url) {
		return "<resource id=\"" + name + "\" label=\"" + name + "\" resource-url=\"" + url + "\" resource-mimetype=\"text/x-url\"/>";
	}

	/**
	 * Writes a map with one concept, A at (50, 40), holding all the given links in one resource
	 * group; path is relative to maps and may include Sub/.
	 */
	void write(String path, String... links) throws Exception {
		Files.write(new File(maps, path).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmap><map><concept-list><concept id=\"c1\" label=\"A\"/></concept-list>"
				+ "<resource-group-list><resource-group parent-id=\"c1\" group-type=\"cmap\">" + String.join("", links) + "</resource-group></resource-group-list>"
				+ "<concept-appearance-list><concept-appearance id=\"c1\" x=\"50\" y=\"40\"/></concept-appearance-list></map></cmap>").getBytes(StandardCharsets.UTF_8));
	}

	/** My Maps/: Main links to Good, to Moved (since moved into Sub), to Gone, and to a good and a missing web page. */
	void start() throws Exception {
		maps = tmp.newFolder("wd", "My Maps");
		assertTrue(new File(maps, "Sub").mkdir());
		write("Good.cxl");
		write("Sub/Moved.cxl");
		// Good exists where linked, Moved exists only under Sub, and Gone does not exist.
		write("Main.cxl", mapLink("Good"), mapLink("Moved"), mapLink("Gone"), urlLink("Web", web + "/ok"), urlLink("Lost", web + "/missing"));
		core = Main.start(maps.getParent());
	}

	static AbstractButton button(Container c, String text) {
		// A JMenu's items are its menu components, not its children; the search is depth first and
		// returns null if no button has the text.
		for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) ? (AbstractButton) k
					: k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static void click(AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(() -> b.doClick(0));
	}

	/** Chooses Tools/Validate Links in wnd, then answer in the option dialog. */
	static void validate(CoreWnd wnd, String answer) throws Exception {
		JMenuBar bar = wnd.getJMenuBar();
		click(button(bar, "Validate Links"));
		// Polls up to about 10 s for a showing dialog titled Validate Links, then clicks the
		// answer; otherwise the test fails.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().equals("Validate Links")) {
					click(button(w, answer));
					return;
				}
		fail("no option dialog");
	}

	static List<String> names(List<ResourceLinkBuilder> links) {
		List<String> names = new ArrayList<String>();
		for (ResourceLinkBuilder b : links)
			names.add(b.getResourceLink().getLabel());
		// Sorted so the order in which workers find links does not matter.
		Collections.sort(names);
		return names;
	}

	@Test
	public void searchAndFixFromTheFolderBrowserRelinksTheMovedMapAndLeavesTheRestToTheManualWindow() throws Exception {
		start();
		FolderBrowserWnd fb = (FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement();
		validate(fb, "Search and Fix");
		Enumeration<CoreWnd> wnds = core.getAllWndInstances("LinkValidatorWnd");
		// The manual window appears asynchronously, so this polls up to about 10 s for it.
		for (int i = 0; i < 200 && !wnds.hasMoreElements(); i++, Thread.sleep(50))
			wnds = core.getAllWndInstances("LinkValidatorWnd");
		LinkValidatorWnd wnd = (LinkValidatorWnd) wnds.nextElement();
		// Moved is no longer listed, as Search and Fix relinked it; the file now refers to its Sub
		// ids.
		assertEquals(List.of("Gone", "Lost"), names(Collections.list(wnd._links.elements())));
		String main = Files.readString(new File(maps, "Main.cxl").toPath());
		assertTrue(main.contains(id("My Maps/Sub/Moved.cxl")) && main.contains(id("My Maps/Sub/")));

		SwingUtilities.invokeAndWait(() -> {
			// Two links remain, so this picks the index of Lost, 0 or 1, and gives it the working
			// URL.
			wnd._list.setSelectedIndex(wnd._links.get(0).toString().contains("Lost") ? 0 : 1);
			wnd._url.setText(web + "/ok");
		});
		click(button(wnd, "Link to URL"));
		// Relinking to the URL removes Lost from the list and /missing from the file.
		assertEquals(List.of("Gone"), names(Collections.list(wnd._links.elements())));
		assertFalse(Files.readString(new File(maps, "Main.cxl").toPath()).contains("/missing"));
	}

	/** The progress window of the run, once it has finished. */
	static ProgressWindow finished() throws Exception {
		ProgressWindow progress = null;
		// Polls until a showing progress window exists and its timer has stopped, for up to about
		// 10 s; after a timeout it may return a running window or null.
		for (int i = 0; i < 200 && (progress == null || progress._timer.isRunning()); i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof ProgressWindow && w.isShowing())
					progress = (ProgressWindow) w;
		return progress;
	}

	@Test
	public void searchOnlyRightAfterStartAndFromAMapWindowReportsTheBrokenLinksAndChangesNothing() throws Exception {
		start();
		FolderBrowserWnd fb = (FolderBrowserWnd) core.getAllWndInstances("FolderBrowserWnd").nextElement();
		assertEquals(0, ((FBTree) fb.getComponentShowing()).getMinSelectionRow()); // My Maps
		validate(fb, "Search Only");
		ProgressWindow progress = finished();
		// Without fixing, Moved counts as broken along with Gone and Lost.
		assertEquals(List.of("Gone", "Lost", "Moved"), names(progress._wkShop._broken));
		SwingUtilities.invokeAndWait(progress::dispose);

		LocalResourceManagerMod rm = (LocalResourceManagerMod) core.getModule(LocalResourceManagerMod.class.getName());
		File main = new File(maps, "Main.cxl");
		String before = Files.readString(main.toPath());
		// A second run, from a map window on Main.cxl, must report the same three, open no manual
		// window and leave the file byte for byte as before.
		fb.openMap(rm.getResourceInfo(main));
		validate((CMapWnd) core.getAllWndInstances("CMapWnd").nextElement(), "Search Only");
		progress = finished();
		assertEquals(List.of("Gone", "Lost", "Moved"), names(progress._wkShop._broken));
		assertTrue(progress._report.getText().startsWith("Broken links: 3"));
		assertFalse(core.getAllWndInstances("LinkValidatorWnd").hasMoreElements());
		assertEquals(before, Files.readString(main.toPath()));
	}

	static ResourceLinkBuilder url(String url) {
		ResourceLink rl = new ResourceLink();
		// The label is the URL itself.
		rl.setLabel(url);
		rl.setResourceURL(url);
		return new ResourceLinkBuilder(rl);
	}

	@Test
	public void urlsAnswering404OrRefusedAreBrokenAndAHeadRefusedIsAskedWithGet() throws Exception {
		int closed;
		// The socket is bound and then closed, so connections to its port are expected to be
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		LinksWorkShop ws = new LinksWorkShop(new LinkValidatorMod());
		ResourceLinkBuilder ok = url(web + "/ok"), missing = url(web + "/missing"), noHead = url(web + "/nohead"), refused = url("http://127.0.0.1:" + closed + "/");
		// END marks the end of the queue for the validator thread.
		ws._urlsToCheck.addAll(List.of(ok, missing, noHead, refused, LinksWorkShop.END));
		UrlValidator v = new UrlValidator(ws, null, null, true);
		v.start();
		// Waits at most 30 s for the thread.
		v.join(30000);
		// /nohead is not broken: its HEAD got 405, and the GET that follows got 200. The refused
		// port is broken like the 404.
		assertEquals(List.of(missing, refused), ws._broken);
		// All four URLs are counted; END is not.
		assertEquals(4, ws._checked.get());
	}

	@Test
	public void cancelStopsTheWorkers() throws Exception {
		LinkValidatorMod mod = new LinkValidatorMod();
		LinksWorkShop ws = new LinksWorkShop(mod);
		// One of each worker type on a shared workshop; cancelAll must make the workshop report
		// done within about 5 s.
		for (Thread t : List.of(new LinkValidator(ws, mod, null), new UrlValidator(ws, mod, null, false), new LinksFixer(ws, mod, null), new MapSaver(ws, mod, null)))
			t.start();
		ws.cancelAll();
		for (int i = 0; i < 100 && !ws.isDone(); i++)
			Thread.sleep(50);
		assertTrue(ws.isDone());
	}
}
