/*
 * Tests CMapComponent on a freshly imported map: Sun at (100, 60) linked through "gives" at (100,
 * 160) to Light at (100, 260), and Heat alone at (300, 60). Before each test the map is decoded
 * and a 600 by 400 component is built for it on the event thread. Helpers find a node by label,
 * the connection leaving a node and an entity's on-screen box, and paint the component into an
 * image where dark pixels show what is drawn where. Tests cover named and plain selection, turning
 * ids back into references, painting, moving, adding and removing, copy and paste, reversing,
 * aligning and merging.
 */
package nlk.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.xml.CXLImporter;

import org.junit.Before;
import org.junit.Test;

/** The map canvas on a map imported from CXL: Sun -gives-> Light, and Heat on its own. */
public class CMapComponentTest {
	static final String CXL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cmap><res-meta><title>Sun</title></res-meta><map>"
			+ "<concept-list><concept id=\"c1\" label=\"Sun\"/><concept id=\"c2\" label=\"Light\"/><concept id=\"c3\" label=\"Heat\"/></concept-list>"
			+ "<linking-phrase-list><linking-phrase id=\"p1\" label=\"gives\"/></linking-phrase-list>"
			+ "<connection-list><connection id=\"k1\" from-id=\"c1\" to-id=\"p1\"/><connection id=\"k2\" from-id=\"p1\" to-id=\"c2\"/></connection-list>"
			+ "<concept-appearance-list><concept-appearance id=\"c1\" x=\"100\" y=\"60\"/><concept-appearance id=\"c2\" x=\"100\" y=\"260\"/>"
			+ "<concept-appearance id=\"c3\" x=\"300\" y=\"60\"/></concept-appearance-list>"
			+ "<linking-phrase-appearance-list><linking-phrase-appearance id=\"p1\" x=\"100\" y=\"160\"/></linking-phrase-appearance-list>"
			+ "</map></cmap>";

	/**
	 * The model behind the component; edits through cmc show up in its concept list.
	 */
	ConceptMap cm;
	CMapComponent cmc;

	@Before
	public void showMap() throws Exception {
		cm = CXLImporter.getDecodedMapWithXcp(new ByteArrayInputStream(CXL.getBytes(StandardCharsets.UTF_8)));
		SwingUtilities.invokeAndWait(() -> {
			cmc = new CMapComponent((GraphicalConceptMap) cm.getSelectedGraphicalRepRef());
			cmc.setSize(600, 400);
		});
	}

	/**
	 * Linear search over every graphical entity, returning the first with the label, or null;
	 * linking phrases such as "gives" count as nodes too.
	 */
	GraphicalNode node(String label) {
		for (Enumeration e = cmc.getAllGraphicalEntitys(); e.hasMoreElements();) {
			Object ge = e.nextElement();
			if (ge instanceof GraphicalNode && label.equals(((GraphicalNode) ge).getNodeLabel()))
				return (GraphicalNode) ge;
		}
		return null;
	}

	/**
	 * The graphical form, in this component's map, of the node's first outgoing connection; for
	 * Sun that is k1, to "gives".
	 */
	GraphicalConnection connection(Node from) throws Exception {
		return (GraphicalConnection) ((Connection) from.getOutgoingConnectionRefs().nextElement())
				.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId());
	}

	Rectangle box(GraphicalEntity ge) {
		// Entity bounds are in map coordinates and are converted to component coordinates for
		// pixel checks.
		return cmc.MapToComponent(ge.getBounds(cmc.getDrawingContext()));
	}

	BufferedImage paint() throws Exception {
		// The image starts black, so the zero counts in the tests also rely on the component
		// painting its own light background.
		BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = img.createGraphics();
			cmc.paint(g);
			g.dispose();
		});
		return img;
	}

	static int darkPixels(BufferedImage img, Rectangle r) {
		int n = 0;
		// The rectangle is clipped to the image; for example, x -5 with width 20 scans columns 0
		// to 14. A pixel is dark when its red is below 128.
		for (int x = Math.max(r.x, 0); x < Math.min(r.x + r.width, img.getWidth()); x++)
			for (int y = Math.max(r.y, 0); y < Math.min(r.y + r.height, img.getHeight()); y++)
				if (new Color(img.getRGB(x, y)).getRed() < 128)
					n++;
		return n;
	}

	static List<String> labels(Enumeration e) {
		// Sorted so the model's order does not matter; duplicates are kept, as the paste test
		// needs.
		Vector<String> v = new Vector<String>();
		for (Object o : Collections.list(e))
			v.add(((Node) o).getLabel());
		Collections.sort(v);
		return v;
	}

	@Test
	public void selectingEntitiesOfTwoSelectionsListsEachUnderItsOwnName() {
		GraphicalNode sun = node("Sun"), heat = node("Heat");
		cmc.selectGraphicalEntity(sun, "a");
		cmc.selectGraphicalEntity(heat, "b");
		Hashtable changed = cmc.selectVectorOfEntities(new Vector(List.of(sun, heat)), "c");
		// Each selection name maps to its entities: a and b each list their one member, and c
		// lists both.
		assertEquals(List.of(sun), changed.get("a"));
		assertEquals(List.of(heat), changed.get("b"));
		assertEquals(List.of(sun, heat), changed.get("c"));
	}

	@Test
	public void convertsIdsToRefsSkippingANullEntry() throws Exception {
		GraphicalNode sun = node("Sun");
		// The copy carries ids in place of references; the null inserted at index 0 must be
		// skipped, and the copy, now at index 1, must have Sun as its first node again.
		Vector copies = cmc.CloneAndConvertToIDs(new Vector(List.of(connection(sun.getNodeRef()))));
		copies.add(0, null);
		cmc.ConvertIDsToRefs(copies);
		assertSame(sun, ((GraphicalConnection) copies.get(1)).getFirstGraphicalNodeRef());
	}

	@Test
	public void paintsEachConceptWhereTheModelPutsIt() throws Exception {
		GraphicalNode sun = node("Sun");
		Rectangle before = box(sun);
		// A region of Sun's size at component y 320, where the move by 260 below brings Sun (60 +
		// 260).
		Rectangle empty = new Rectangle(before.x, 320, before.width, before.height);
		BufferedImage img = paint();
		assertTrue("the text of Sun is drawn in its box", darkPixels(img, before) > 10);
		assertEquals("nothing is drawn where Sun will go", 0, darkPixels(img, empty));

		cmc.moveGraphicalEntitiesBy(new Vector(List.of(sun)), 0, 260);
		img = paint();
		assertEquals(0, darkPixels(img, before));
		assertTrue(darkPixels(img, box(sun)) > 10);
	}

	@Test
	public void selectsAndDeselects() {
		GraphicalNode sun = node("Sun"), heat = node("Heat");
		cmc.selectGraphicalEntity(sun);
		cmc.selectGraphicalEntity(heat);
		assertEquals(List.of(sun, heat), Collections.list(cmc.getSelectedGraphicalEntitys()));
		cmc.unSelectGraphicalEntity(sun);
		assertEquals(List.of(heat), Collections.list(cmc.getSelectedGraphicalEntitys()));
		assertFalse(cmc.isGraphicalEntitySelected(sun));
		cmc.selectAllConcepts(null);
		// Three: the concepts Sun, Light and Heat, not the linking phrase.
		assertEquals(3, Collections.list(cmc.getSelectedGraphicalEntitys()).size());
		cmc.unSelectAllGraphicalEntitys();
		assertFalse(cmc.getSelectedGraphicalEntitys().hasMoreElements());
	}

	@Test
	public void movingANodeTakesItsConnectionsAlong() throws Exception {
		GraphicalNode sun = node("Sun");
		GraphicalConnection k1 = connection(sun.getNodeRef());
		cmc.moveGraphicalEntitiesBy(new Vector(List.of(sun)), 200, 50);
		// (100, 60) moved by (200, 50) gives (300, 110).
		assertEquals(300, sun.getX());
		assertEquals(110, sun.getY());
		Rectangle line = k1.getBounds(cmc.getDrawingContext());
		assertTrue("the connection now starts at Sun: " + line, line.intersects(sun.getBounds(cmc.getDrawingContext())));
	}

	@Test
	public void addsAndRemovesEntities() throws Exception {
		GraphicalConcept rain = new GraphicalConcept(new Concept("Rain"));
		rain.setX(400);
		rain.setY(300);
		cmc.addGraphicalEntity(rain, null, false);
		// Adding through the component also adds the concept to the model.
		assertEquals(List.of("Heat", "Light", "Rain", "Sun"), labels(cm.getConceptRefs()));
		assertSame(rain, node("Rain"));
		assertTrue(darkPixels(paint(), box(rain)) > 10);

		GraphicalNode sun = node("Sun");
		Rectangle sunBox = box(sun);
		cmc.removeGraphicalEntity(sun);
		// Removing through the component removes Sun from the model as well.
		assertEquals(List.of("Heat", "Light", "Rain"), labels(cm.getConceptRefs()));
		assertNull(node("Sun"));
		assertEquals(0, darkPixels(paint(), sunBox));
	}

	@Test
	public void pastesCopiesOfTheCopiedNodes() throws Exception {
		cmc.selectGraphicalEntity(node("Heat"));
		cmc.copySelectedNodes();
		assertNotNull(cmc.pasteFromClipboard());
		// The paste adds a second Heat concept to the model.
		assertEquals(List.of("Heat", "Heat", "Light", "Sun"), labels(cm.getConceptRefs()));
	}

	@Test
	public void reversesMergesAndAligns() throws Exception {
		GraphicalNode sun = node("Sun"), heat = node("Heat"), gives = node("gives");
		GraphicalConnection k1 = connection(sun.getNodeRef());
		// k1 ran from Sun to "gives"; reversing swaps its ends, so Sun has no outgoing connection
		// left.
		cmc.reverseConnectionDirection(k1);
		assertSame(gives.getNodeRef(), k1.getConnectionRef().getFirstNodeRef());
		assertSame(sun.getNodeRef(), k1.getConnectionRef().getSecondNodeRef());
		assertFalse(sun.getNodeRef().getOutgoingConnectionRefs().hasMoreElements());

		heat.setY(90);
		// With these arguments Heat, at (300, 90), is moved to Sun's y of 60 and Sun stays, as the
		// result table shows.
		Hashtable aligned = cmc.alignEntities(new Vector<GraphicalEntity>(List.of(sun, heat)), 3, false, false, 0);
		assertEquals(List.of(heat), aligned.get("moved_entities"));
		assertEquals(new Point(300, 60), ((Vector) aligned.get("new_pos_info")).get(0));

		cmc.mergeNodes(sun, new Vector(List.of(heat)));
		// Heat is merged into Sun, leaving two concepts; "gives" is a linking phrase, not a
		// concept.
		assertEquals(List.of("Light", "Sun"), labels(cm.getConceptRefs()));
	}
}
