/*
 * End-to-end tests that start the whole application on a temporary working folder, drive its Swing
 * menus, file choosers and message dialogs from the test thread, and check what CXL import and
 * export do to files and to the opened map model. Setup writes two maps before the application
 * starts, then registers listeners that record shown map windows and autolayout requests into one
 * shared list, which await polls. UI actions run on the event thread through invokeAndWait, while
 * waiting is done by polling with waitFor, so assertions run only once the application's
 * asynchronous work is visible. Each test ends with core.exit.
 */
package nlk.xml;

import static org.junit.Assert.*;

import core.base.Core;
import core.event.ModuleEvt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.Main;
import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.cmap.CMapWnd;
import nlk.event.autolayout.AutolayoutReqEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resourceManager.LocalResourceManagerMod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CXLModTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Core core;
    FolderBrowserWnd fb;
    File maps;
    /**
     * Filled by Catcher on whatever thread delivers the events and read by await on the test
     * thread; it is never cleared, so within one test await always returns the earliest event of a
     * class.
     */
    final List<ModuleEvt> posted = Collections.synchronizedList(new ArrayList<ModuleEvt>());

    /** Tree has Root, Tree grows Leaf; only Tree placed when pos. */
    static String map(String title, boolean pos)
    {
        // Concept ids a, b, c and phrase ids p, q are joined by k1 to k4 as a→p→b and a→q→c; with
        // pos false no appearance list is written, which is what makes the import request an
        // autolayout.
        return "<cmap><res-meta><title>" + title + "</title></res-meta><map><concept-list><concept id=\"a\" label=\"Tree\"/>"
               + "<concept id=\"b\" label=\"Root\"/><concept id=\"c\" label=\"Leaf\"/></concept-list><linking-phrase-list>"
               + "<linking-phrase id=\"p\" label=\"has\"/><linking-phrase id=\"q\" label=\"grows\"/></linking-phrase-list>"
               + "<connection-list><connection id=\"k1\" from-id=\"a\" to-id=\"p\"/><connection id=\"k2\" from-id=\"p\" to-id=\"b\"/>"
               + "<connection id=\"k3\" from-id=\"a\" to-id=\"q\"/><connection id=\"k4\" from-id=\"q\" to-id=\"c\"/></connection-list>"
               + (pos ? "<concept-appearance-list><concept-appearance id=\"a\" x=\"200\" y=\"40\"/></concept-appearance-list>" : "")
               + "</map></cmap>";
    }

    /**
     * The registration names the handler by the string "hndl", so renaming this method breaks
     * event capture silently.
     */
    public class Catcher
    {
        public void hndl(ModuleEvt e) { posted.add(e); }
    }

    @Before
    public void start() throws Exception
    {
        // Creates wd/My Maps; Main.start receives the wd folder, and the save test expects File >
        // Save to write into this subfolder.
        maps = tmp.newFolder("wd", "My Maps");
        // Both maps exist before Main.start, so the folder browser lists them from the start; the
        // tree-selection tests pick them as the root's first two children.
        Files.writeString(new File(maps, "Plants.cxl").toPath(), CXLTest.CXL);
        Files.writeString(new File(maps, "Trees.cxl").toPath(), map("Trees", true));
        core = Main.start(maps.getParent());
        // nextElement throws if no folder browser window was created, so a failed start shows up
        // here.
        fb = (FolderBrowserWnd)core.getAllWndInstances("FolderBrowserWnd").nextElement();
        for (ModuleEvt e : List.of(new ResourceWndShownEvt(), new AutolayoutReqEvt(null, null, null)))
            core.registerForModuleEvt(null, e, new Catcher(), "hndl", 1);
    }

    @After
    public void exit()
    {
        core.exit();
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about ten seconds in all; an exception from the
     * condition counts as not ready yet, e.g. readString on a file that is not written yet, and
     * the test fails only on timeout.
     */
    static void waitFor(Callable<Boolean> c) throws Exception
    {
        for (int i = 0; i < 200; i++) {
            try {
                if (c.call()) return;
            } catch (Exception notYet) {
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The first component of the class in a showing window, once there is one. */
    static <T> T showing(Class<T> c) throws Exception
    {
        // found only gains entries on the poll that ends the wait, so get(0) is the first match in
        // window order and then in depth-first component order.
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing()) find(w, c, found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    static <T> void find(Component comp, Class<T> c, List<T> found)
    {
        // The component itself is added before its children, so an enclosing match comes before a
        // nested one.
        if (c.isInstance(comp)) found.add(c.cast(comp));
        if (comp instanceof Container)
            for (Component k : ((Container)comp).getComponents()) find(k, c, found);
    }

    /**
     * Follows the menu path by item text on the event thread and clicks the last item; a text that
     * is not found makes findFirst().get() throw, which invokeAndWait rethrows wrapped.
     */
    static void choose(JFrame w, String... texts) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            MenuElement m = w.getJMenuBar();
            for (String t : texts)
                m = Arrays.stream(m instanceof JMenu ? ((JMenu)m).getPopupMenu().getSubElements() : m.getSubElements())
                    .filter(k -> t.equals(((JMenuItem)k).getText())).findFirst().get();
            ((JMenuItem)m).doClick(0);
        });
    }

    /** Answers the file chooser with f, in the filter whose description holds filter. */
    static void answer(File f, String filter) throws Exception
    {
        JFileChooser fc = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // Matching uses endsWith, so "Format" takes the first filter whose description ends
            // that way, while "1.0 Format" or "Separate Images)" select one specific filter.
            fc.setFileFilter(Arrays.stream(fc.getChoosableFileFilters()).filter(ff -> ff.getDescription().endsWith(filter)).findFirst().get());
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    static String closeMessage() throws Exception
    {
        JOptionPane op = showing(JOptionPane.class);
        // Setting the value on the pane makes its dialog close; the message is read afterwards
        // because the pane object still holds it.
        SwingUtilities.invokeAndWait(() -> op.setValue(JOptionPane.OK_OPTION));
        return op.getMessage().toString();
    }

    <T> T await(Class<T> c) throws Exception
    {
        waitFor(() -> posted.stream().anyMatch(c::isInstance));
        return c.cast(posted.stream().filter(c::isInstance).findFirst().get());
    }

    /**
     * Writes the file, picks File > Import > Import CXL..., answers the chooser, waits for the map
     * window to be shown and returns the model behind its focused map component.
     */
    ConceptMap importFile(String name, String cxl) throws Exception
    {
        File f = tmp.newFile(name);
        Files.writeString(f.toPath(), cxl);
        choose(fb, "File", "Import", "Import CXL...");
        answer(f, "Format");
        CMapWnd wnd = (CMapWnd)await(ResourceWndShownEvt.class).resWnd;
        return wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
    }

    static List<String> labels(ConceptMap cm)
    {
        List<String> l = new ArrayList<>();
        // Sorted so that the comparison does not depend on the order in which the model enumerates
        // its concepts.
        for (Object o : Collections.list(cm.getConceptRefs())) l.add(((Node)o).getLabel());
        Collections.sort(l);
        return l;
    }

    @Test
    public void importedFileOpensInAMapWindowAndFileSaveStoresItInMyMaps() throws Exception
    {
        ConceptMap cm = importFile("Oak.cxl", map("Oak", true));
        assertEquals(List.of("Leaf", "Root", "Tree"), labels(cm));
        // This is the same event importFile already waited for, since await returns the first one
        // recorded.
        CMapWnd wnd = (CMapWnd)await(ResourceWndShownEvt.class).resWnd;
        assertEquals("Oak", wnd.getTitle());
        choose(wnd, "File", "Save");
        File saved = new File(maps, "Oak.cxl");
        // Until Save has written the file, readString throws and waitFor retries; the loop ends
        // once the stored file parses to the same concept labels.
        waitFor(() -> labels(CXLTest.read(Files.readString(saved.toPath()))).equals(labels(cm)));
    }

    @Test
    public void mapWindowExportsItsMapToTheFileNamed() throws Exception
    {
        LocalResourceManagerMod lrm = (LocalResourceManagerMod)core.getModule(LocalResourceManagerMod.class.getName());
        fb.openMap(lrm.getResourceInfo(new File(maps, "Plants.cxl")));
        CMapWnd wnd = (CMapWnd)await(ResourceWndShownEvt.class).resWnd;
        choose(wnd, "File", "Export", "Export CXL...");
        // The chosen name has no extension, and the check below reads out.cxl, so the export must
        // add it.
        answer(new File(tmp.getRoot(), "out"), "1.0 Format");
        assertEquals("The map \"Plants\" was exported.", closeMessage());
        assertEquals(CXLTest.describe(CXLTest.read(CXLTest.CXL)),
                     CXLTest.describe(CXLTest.read(Files.readString(new File(tmp.getRoot(), "out.cxl").toPath()))));
    }

    @Test
    public void folderBrowserExportsTheSelectedMapsIntoAFolderWithSeparateImages() throws Exception
    {
        FBTree tree = (FBTree)fb.getComponentShowing();
        TreeNode root = (TreeNode)tree.getModel().getRoot();
        // Selects the root's first two children, the two maps written in setup, before the export
        // reads the selection.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(new TreePath[] {new TreePath(new Object[] {root, root.getChildAt(0)}),
                                                                                 new TreePath(new Object[] {root, root.getChildAt(1)})}));
        choose(fb, "File", "Export", "Export CXL...");
        File out = tmp.newFolder("out");
        answer(out, "Separate Images)");
        // Three entries are expected: the two map files plus one separate image, since Trees has
        // no images and Plants has one.
        waitFor(() -> out.list().length == 3 && labels(CXLTest.read(Files.readString(new File(out, "Trees.cxl").toPath())))
                      .equals(List.of("Leaf", "Root", "Tree")));
        CXLMod mod = (CXLMod)core.getModule(CXLMod.class.getName());
        // Read through the module's own input stream manager on the file rather than a plain
        // stream; describe includes the background image's byte count, so the comparison only
        // passes if the separate image is found and loaded.
        assertEquals(CXLTest.describe(CXLTest.read(CXLTest.CXL)),
                     CXLTest.describe(CXLImporter.getDecodedMapWithXcp(mod.new MyInputStreamManager(new File(out, "Plants.cxl")))));
    }

    /** Clears the folder browser's selection as the export asks for a map's reader. */
    public class Deselector
    {
        /**
         * Runs on each reader request of the export and clears the tree selection on the event
         * thread, waiting until that is done, so any later reading of the selection would find it
         * empty.
         */
        public void hndl(GetResourceReaderEvt e) throws Exception
        {
            SwingUtilities.invokeAndWait(() -> ((FBTree)fb.getComponentShowing()).clearSelection());
        }
    }

    @Test
    public void folderBrowserExportKeepsTheMapsChosenWhenTheSelectionChanges() throws Exception
    {
        FBTree tree = (FBTree)fb.getComponentShowing();
        TreeNode root = (TreeNode)tree.getModel().getRoot();
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(new TreePath[] {new TreePath(new Object[] {root, root.getChildAt(0)}),
                                                                                 new TreePath(new Object[] {root, root.getChildAt(1)})}));
        // Registered after the selection is set and before the export starts, so the selection is
        // cleared only once the export is already underway.
        core.registerForModuleEvt(null, new GetResourceReaderEvt(), new Deselector(), "hndl", 1);
        choose(fb, "File", "Export", "Export CXL...");
        File out = tmp.newFolder("out");
        answer(out, "1.0 Format");
        waitFor(() -> labels(CXLTest.read(Files.readString(new File(out, "Trees.cxl").toPath()))).equals(List.of("Leaf", "Root", "Tree")));
        // Both maps being written, after the selection was cleared at the first reader request,
        // shows that the export keeps the maps chosen when it started.
        assertEquals(List.of("Plants.cxl", "Trees.cxl"), Arrays.stream(out.list()).sorted().toList());
    }

    @Test
    public void mapWithoutPositionsIsLaidOutInLayersFromItsRoots() throws Exception
    {
        ConceptMap cm = importFile("Oak.cxl", map("Oak", false));
        // Imported without positions, the map is expected to post an autolayout request; its map
        // component provides the drawing context for measuring bounds.
        AutolayoutReqEvt evt = await(AutolayoutReqEvt.class);
        DrawingContext dc = evt._cmapComp.getDrawingContext();
        List<GraphicalNode> nodes = new ArrayList<>();
        // Indices 0 to 4 are Tree, has, grows, Root and Leaf, which the row checks below rely on.
        for (String l : List.of("Tree", "has", "grows", "Root", "Leaf"))
            nodes.add((GraphicalNode)CXLTest.node(cm, l).getGraphicalRepRef(CXLTest.gcm(cm).getId()));
        // Every pair of distinct nodes must have non-overlapping bounds after layout.
        for (GraphicalNode a : nodes)
            for (GraphicalNode b : nodes)
                assertTrue(a == b || !a.getBounds(dc).intersects(b.getBounds(dc)));
        // Layers follow the connections: Tree on top, both phrases in one row below it, Root and
        // Leaf in one row below them.
        assertTrue(nodes.get(0).getY() < nodes.get(1).getY() && nodes.get(1).getY() < nodes.get(3).getY());
        assertEquals(nodes.get(1).getY(), nodes.get(2).getY());
        assertEquals(nodes.get(3).getY(), nodes.get(4).getY());
    }

    @Test
    public void malformedFileShowsTheErrorAndOpensNothing() throws Exception
    {
        File f = tmp.newFile("bad.cxl");
        // The document breaks off inside concept-list, so parsing cannot complete.
        Files.writeString(f.toPath(), "<cmap><map><concept-list>");
        choose(fb, "File", "Import", "Import CXL...");
        answer(f, "Format");
        assertEquals("The file is not a valid CXL file.", closeMessage());
        // After the error no map window may exist.
        assertFalse(core.getAllWndInstances("CMapWnd").hasMoreElements());
    }
}
