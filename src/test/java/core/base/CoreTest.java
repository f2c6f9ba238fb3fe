/*
 * Tests of Core's module life cycle, event dispatch, reply waiting, window menus and popups,
 * driven through TestMod modules that log their phase calls and handler calls into a list.
 * Handlers are registered by method-name strings such as "hndlA1", so renaming a TestMod method
 * means changing those strings too. Every test uses the shared core field, and tearDown calls exit
 * after each one.
 */
package core.base;

import static org.junit.Assert.*;

import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.PopupOpeningEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidModuleNameXcp;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class CoreTest {
	/**
	 * BEvt extends AEvt, so handlers registered for AEvt also receive a posted BEvt; SubRepEvt
	 * lets the synchronizer test tell exact class matches from subclass matches.
	 */
	static class AEvt extends ModuleEvt {}
	static class BEvt extends AEvt {}
	static class CEvt extends ModuleEvt {}
	static class ReqEvt extends ModuleEvt {}
	static class RepEvt extends ModuleEvt {}
	static class SubRepEvt extends RepEvt {}

	/**
	 * The expected order: each phase runs for every module before the next phase starts.
	 */
	static final String[] PHASES = { "initialize", "registerDSTypes", "registerPopupTypes", "addDSInstances",
			"getFromCore", "addMenus", "addEvtHandlers", "initCompleted" };

	/** A module logging its phases and the handlers called. */
	public static class TestMod implements Module {
		final String name;
		final List<String> log;
		boolean ok = true;
		/**
		 * Set by initialize, or directly by mod() for modules never passed to initModules; hndlReq
		 * needs it to post the reply.
		 */
		Core core;
		ModuleEvt reply;
		MenuItemChosenEvt chosen;
		boolean chosenOnSwingThread;
		/**
		 * Released once by hndlChosen, so the test can wait for a handler that runs on another
		 * thread.
		 */
		final CountDownLatch chosenLatch = new CountDownLatch(1);
		/**
		 * A Boolean rather than a boolean, so null still means the opening handler was never
		 * called.
		 */
		Boolean visibleWhenOpening;

		TestMod(String name, List<String> log) { this.name = name; this.log = log; }
		public void initialize(Core c) { core = c; log.add(name + " initialize"); }
		public void registerDSTypes() { log.add(name + " registerDSTypes"); }
		public void registerPopupTypes() { log.add(name + " registerPopupTypes"); }
		public void addDSInstances() { log.add(name + " addDSInstances"); }
		public void getFromCore() { log.add(name + " getFromCore"); }
		public void addMenus() { log.add(name + " addMenus"); }
		public void addEvtHandlers() { log.add(name + " addEvtHandlers"); }
		public void initCompleted() { log.add(name + " initCompleted"); }
		/**
		 * Returns ok, so a test can veto exit through this module.
		 */
		public boolean okToTerminate() { log.add(name + " okToTerminate"); return ok; }
		public void preliminaryCleanup() { log.add(name + " preliminaryCleanup"); }
		public void finalCleanup() { log.add(name + " finalCleanup"); }
		public String getName() { return name; }
		public String getVersion() { return "1"; }
		public String getDescription() { return name; }
		public String getAuthorAddress() { return ""; }

		public void hndlA1(AEvt e) { log.add("A1"); }
		public void hndlA5(ModuleEvt e) { log.add("A5"); }
		public void hndlC(CEvt e) { log.add("C"); }
		/**
		 * Logs before throwing, so the test can see where in the priority order it ran.
		 */
		public void hndlThrow(AEvt e) { log.add("throw"); throw new IllegalStateException("boom"); }
		/**
		 * Returns at once; the reply is posted about 100 ms later from a new thread, after the
		 * request handling is over.
		 */
		public void hndlReq(ReqEvt e) {
			new Thread(() -> {
				try {
					Thread.sleep(100);
					core.postModuleEvt(reply);
				} catch (Exception x) { x.printStackTrace(); }
			}).start();
		}
		public void hndlChosen(MenuItemChosenEvt e) {
			chosen = e;
			chosenOnSwingThread = SwingUtilities.isEventDispatchThread();
			chosenLatch.countDown();
		}
		/**
		 * Records whether the popup was already visible, then votes to disable its "Do" item.
		 */
		public void hndlOpening(PopupOpeningEvt e) {
			visibleWhenOpening = e._corePopup.isVisible();
			e._corePopup.setMenuItemEnableVote(this, "Do", false);
		}
	}

	Core core = new Core(null);

	TestMod mod(String name) {
		// A synchronized list, since a module's methods may be called from threads other than the
		// test's.
		TestMod m = new TestMod(name, Collections.synchronizedList(new ArrayList<String>()));
		m.core = core;
		return m;
	}

	static void flush() throws Exception {
		// An empty task run with invokeAndWait returns only after every Swing event queued before
		// it has run, such as a menu update.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@After
	public void tearDown() {
		core.exit();
	}

	@Test
	public void lifeCycleRunsPhaseByPhaseAndExitNeedsEveryModulesConsent() throws Exception {
		// A plain list is enough here because every call in this test happens on the test thread.
		List<String> log = new ArrayList<String>(), expected = new ArrayList<String>();
		TestMod a = new TestMod("a", log), b = new TestMod("b", log);
		core.addModule(a);
		core.addModule(b);
		core.initModules();
		// Built phase by phase: "a initialize", "b initialize", "a registerDSTypes" and so on, 16
		// entries.
		for (String phase : PHASES)
			expected.addAll(Arrays.asList("a " + phase, "b " + phase));
		assertEquals(expected, log);
		assertSame(b, core.getModule("b"));
		// Both modules share one class; lookup by class name yields the first one added, a.
		assertSame(a, core.getModule(TestMod.class.getName()));
		try {
			core.getModule("c");
			fail();
		} catch (InvalidModuleNameXcp expectedXcp) {
		}

		log.clear();
		// With a refusing, exit returns false and b is never asked, so the log holds a single
		// entry.
		a.ok = false;
		assertFalse(core.exit());
		assertEquals(Arrays.asList("a okToTerminate"), log);
		log.clear();
		a.ok = true;
		assertTrue(core.exit());
		// All consents come first, then all preliminary cleanups, then all final cleanups, each in
		// the order the modules were added.
		assertEquals(Arrays.asList("a okToTerminate", "b okToTerminate", "a preliminaryCleanup", "b preliminaryCleanup",
				"a finalCleanup", "b finalCleanup"), log);
	}

	@Test
	public void eventReachesSuperclassHandlersByPriorityAndAllRunWhenOneThrows() throws Exception {
		TestMod m = mod("m");
		// Priorities 1, 9 and 5: a posted BEvt reaches both AEvt handlers, higher priority first,
		// so A5 then A1; hndlC is for CEvt and does not run.
		core.registerForModuleEvt(m, new AEvt(), m, "hndlA1", 1);
		core.registerForModuleEvt(m, new CEvt(), m, "hndlC", 9);
		core.registerForModuleEvt(m, new AEvt(), m, "hndlA5", 5);
		core.postModuleEvt(new BEvt());
		assertEquals(Arrays.asList("A5", "A1"), m.log);

		m.log.clear();
		// At priority 3 the throwing handler runs between A5 and A1, A1 still runs, and the
		// failure surfaces afterwards as EvtHandlersFailedXcp carrying the original exception as
		// its cause.
		core.registerForModuleEvt(m, new AEvt(), m, "hndlThrow", 3);
		try {
			core.postModuleEvt(new BEvt());
			fail();
		} catch (EvtHandlersFailedXcp x) {
			assertTrue(x.getCause() instanceof IllegalStateException);
		}
		assertEquals(Arrays.asList("A5", "throw", "A1"), m.log);
	}

	/**
	 * Posts a ReqEvt whose handler answers with reply, and waits for one RepEvt; exact decides
	 * whether a subclass of RepEvt counts as that reply.
	 */
	ModuleEvt ask(TestMod m, ModuleEvt reply, boolean exact, int timeout) throws Exception {
		m.reply = reply;
		EventSynchronizer es = new EventSynchronizer(core, m);
		es.addEventToPost(new ReqEvt());
		es.addExpectedReplyEvent(new RepEvt());
		es.setExactReplyMatch(exact);
		es.setNrExpectedReplies(1);
		es.setTimeout(timeout);
		es.go(0, 17);
		return es.getReplyEvent();
	}

	@Test
	public void synchronizerWaitsForTheReplyOfTheExpectedClass() throws Exception {
		TestMod m = mod("m");
		core.registerForModuleEvt(m, new ReqEvt(), m, "hndlReq", 1);
		RepEvt rep = new RepEvt();
		assertSame(rep, ask(m, rep, true, -1));
		try {
			// Under an exact match a SubRepEvt is not counted, so the 500 ms wait ends in
			// NoReplyEvtXcp.
			ask(m, new SubRepEvt(), true, 500);
			fail();
		} catch (NoReplyEvtXcp expected) {
		}
		SubRepEvt sub = new SubRepEvt();
		assertSame(sub, ask(m, sub, false, -1));
	}

	/**
	 * Items are added out of their number order (B 30, separator 20, A 10) so the test can check
	 * sorting; two voters share File/A, and two windows allow per-window checks.
	 */
	CoreWnd[] windowsWithMenus(TestMod m, TestMod other) throws Exception {
		core.registerWndType("TestWnd", CoreWnd.class);
		core.addWndMenu(m, "TestWnd", "File", new MenuParams("File", 10, 'F'));
		core.addWndMenuItem(m, "TestWnd", "File/B", new MenuItemParams("B", 30, 0));
		core.addWndMenuItem(m, "TestWnd", "File/--1--", new MenuSeparatorParams(20));
		core.addWndMenuItem(m, "TestWnd", "File/A", new MenuItemParams("A", 10, 'A'));
		core.addWndMenuItem(m, "TestWnd", "Tools/C", new MenuCheckBoxParams("C", 1, 0, true));
		core.registerForWndMenuItemEnableVoting(m, "TestWnd", "File/A", true);
		core.registerForWndMenuItemEnableVoting(other, "TestWnd", "File/A", true);
		return new CoreWnd[] { core.createWnd("TestWnd", false), core.createWnd("TestWnd", false) };
	}

	@Test
	public void menuBarIsBuiltFromSpecsAndVotesAndStatesAreKeptPerWindow() throws Exception {
		TestMod m = mod("m"), other = mod("other");
		CoreWnd[] w = windowsWithMenus(m, other);
		JMenu file = w[0].getJMenuBar().getMenu(0);
		assertEquals("File", file.getText());
		assertEquals("Tools", w[0].getJMenuBar().getMenu(1).getText());
		Component[] items = file.getMenuComponents();
		// Sorted by number: A (10), the separator (20), B (30).
		assertEquals(3, items.length);
		assertEquals("A", ((JMenuItem) items[0]).getText());
		assertTrue(items[1] instanceof JPopupMenu.Separator);
		assertEquals("B", ((JMenuItem) items[2]).getText());

		// One voter saying false is enough to disable the item, and only in w[0]; w[1] keeps its
		// own votes.
		w[0].setMenuItemEnableVote(other, "File/A", false);
		flush();
		assertFalse(items[0].isEnabled());
		assertTrue(w[1].getJMenuBar().getMenu(0).getItem(0).isEnabled());
		w[0].setMenuItemEnableVote(other, "File/A", true);
		flush();
		assertTrue(items[0].isEnabled());

		JMenuItem c = w[0].getJMenuBar().getMenu(1).getItem(0);
		// The check box starts selected, as its params ask.
		assertTrue(c.isSelected());
		w[0].setMenuItemState(m, "Tools/C", false);
		flush();
		assertFalse(c.isSelected());
		// The state change in w[0] leaves w[1]'s item selected.
		assertTrue(w[1].getMenuItemState(m, "Tools/C"));
	}

	@Test
	public void chosenItemReachesItsHandlerOffTheSwingThread() throws Exception {
		TestMod m = mod("m");
		CoreWnd[] w = windowsWithMenus(m, m);
		core.registerForWndMenuItemEvt(m, "TestWnd", "File/A", new MenuItemChosenEvt(), m, "hndlChosen", 1);
		JMenuItem a = w[1].getJMenuBar().getMenu(0).getItem(0);
		// The click runs on the Swing thread; the handler runs elsewhere, so the test waits on the
		// latch for up to 5 seconds.
		SwingUtilities.invokeAndWait(() -> a.doClick(0));
		assertTrue(m.chosenLatch.await(5, TimeUnit.SECONDS));
		assertFalse(m.chosenOnSwingThread);
		assertSame(w[1], m.chosen.menuContainer);
		assertEquals("File/A", m.chosen.menuSpec);
	}

	@Test
	public void popupPostsOpeningEvtBeforeItShows() throws Exception {
		TestMod m = mod("m");
		core.registerWndType("TestWnd", CoreWnd.class);
		core.addPopupMenuItem(m, "TestPopup", "Do", new MenuItemParams("Do", 1, 0));
		core.registerForPopupMenuItemEnableVoting(m, "TestPopup", "Do", true);
		core.registerForPopupEvt(m, "TestPopup", new PopupOpeningEvt(), m, "hndlOpening", 1);
		CoreWnd w = core.createWnd("TestWnd", true);
		CorePopup p = core.showPopup("TestPopup", w, w.getContentPane(), 5, 5);
		// Checked right after showPopup returns: the opening handler ran while the popup was still
		// hidden.
		assertEquals(Boolean.FALSE, m.visibleWhenOpening);
		flush();
		assertTrue(p.isVisible());
		// The first item is disabled by the vote cast in hndlOpening.
		assertFalse(p.getComponent(0).isEnabled());
		assertSame(w, p.getComponentsWindow());
	}
}
