/*
 * Unit tests for the CXL reader and writer, without the UI: a fixed sample document is parsed
 * through CXLImporter and checked value by value, written with CXLExporter and read again, and
 * then checked for separate image files, style sheets, extra properties, encoded property values
 * and malformed input. The static helpers read, gcm, node, style and describe are shared with
 * CXLModTest. describe flattens a model into sorted text lines, so two models compare with equals
 * regardless of enumeration order. style resolves a value through a fresh DrawingContext, so tests
 * see the value an entity ends up with after falling back to the map's sheet, not just what it set
 * itself.
 */
package nlk.xml;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;

import nlk.base.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class CXLTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 4×3 RGB image with one green pixel, PNG-encoded and Base64'd; checked exceptions are
     * wrapped because this runs inside the static initializer of CXL, and the width 4 is what the
     * image checks look for.
     */
    static String png()
    {
        try {
            BufferedImage bi = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
            bi.setRGB(1, 1, 0x00ff00);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", bos);
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Two concepts, a linking phrase, two connections, a resource group with a link, style sheets, an image. */
    static final String CXL = """
        <?xml version="1.0" encoding="UTF-8"?>
        <cmap><res-meta><title>Plants</title><format>x-cmap/x-storable</format><source>cmap:S1:F1:R1</source>
        <language>en-US</language></res-meta>
        <map width="600" height="400" header="Top" footer="Bottom" default-stylesheet-id="named1">
        <concept-list><concept id="c1" label="Plants"/><concept id="c2" label="b64:TGVhdmVz" long-comment="green"/></concept-list>
        <linking-phrase-list><linking-phrase id="lp1" label="have"/></linking-phrase-list>
        <connection-list><connection id="k1" from-id="c1" to-id="lp1"/><connection id="k2" from-id="lp1" to-id="c2"/></connection-list>
        <resource-group-list><resource-group parent-id="c1" group-type="webaddress">
        <resource id="r1" label="Wiki" resource-url="http://example.org/plants" resource-mimetype="text/x-url"/></resource-group>
        </resource-group-list>
        <concept-appearance-list>
        <concept-appearance id="c1" x="100" y="50" background-color="255,0,0,255" font-size="14">
        <localized-style begin="0" end="3" font-style="italic"/></concept-appearance>
        <concept-appearance id="c2" x="300" y="250" stylesheet-id="named1" min-width="120"/>
        </concept-appearance-list>
        <linking-phrase-appearance-list><linking-phrase-appearance id="lp1" x="100" y="150"/></linking-phrase-appearance-list>
        <connection-appearance-list><connection-appearance id="k1" arrowhead="no"/>
        <connection-appearance id="k2" arrowhead="yes" color="0,0,255,255" to-pos="top"><control-point x="150" y="200"/></connection-appearance>
        </connection-appearance-list>
        <style-sheet-list>
        <style-sheet id="_Default_"><map-style background-color="240,240,240,255" background-image="img1" image-top-left="5,6"/>
        <concept-style font-name="SansSerif" border-shape="rectangle" text-alignment="top-left"/><connection-style thickness="2"/></style-sheet>
        <style-sheet id="named1" name="Highlight"><concept-style background-color="255,255,0,255" font-style="bold"/></style-sheet>
        </style-sheet-list>
        <extra-properties-list><properties-list id="c1"><property key="note" value="kept"/></properties-list></extra-properties-list>
        <image-list><image id="img1" bytes="IMAGE"/></image-list>
        </map></cmap>
        """.replace("IMAGE", png());

    static ConceptMap read(String cxl) throws Exception
    {
        // The string is encoded as UTF-8 to match the document's declaration; malformed input
        // makes this throw SAXException, as the malformed-document test expects.
        return CXLImporter.getDecodedMapWithXcp(new ByteArrayInputStream(cxl.getBytes(StandardCharsets.UTF_8)));
    }

    static GraphicalConceptMap gcm(ConceptMap cm)
    {
        // All graphical lookups in these tests use the id of this selected rep, so the model is
        // assumed to have exactly the rep that the import selected.
        return (GraphicalConceptMap)cm.getSelectedGraphicalRepRef();
    }

    static Node node(ConceptMap cm, String label)
    {
        // Concepts are searched before linking phrases, and the first label match wins, so tests
        // keep labels unique across both kinds.
        List<Enumeration> all = List.of(cm.getConceptRefs(), cm.getLinkingPhraseRefs());
        for (Enumeration e : all)
            while (e.hasMoreElements()) {
                Node n = (Node)e.nextElement();
                if (n.getLabel().equals(label)) return n;
            }
        fail("no node " + label);
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    static Object style(GraphicalEntity ge, String key)
    {
        // A fresh context per lookup, whose styleSheet is the map's own sheet, so a value the
        // entity's sheet lacks is taken from the map's sheet, e.g. border.shape for the Plants
        // concept.
        DrawingContext dc = new DrawingContext();
        dc.styleSheet = ge.getGraphicalConceptMapRef().getStyleSheet();
        return dc.get(ge.getStyleType() + "." + key, ge.getStyleSheet());
    }

    /** The model as sorted lines: what an export and a new import must keep. */
    static List<String> describe(ConceptMap cm) throws Exception
    {
        List<String> lines = new ArrayList<>();
        GraphicalConceptMap g = gcm(cm);
        // One line for the map itself: header/footer text, resource name, background color, image
        // byte count and the name of the default named sheet; the byte count ties the comparison
        // to the background image actually being loaded.
        lines.add("map " + cm.getHeaderText() + "/" + cm.getFooterText() + " " + cm.getResourceInfoRef().getResourceName()
                  + " " + style(g, "background.color") + " img" + ((ExtIcon)style(g, "background.bitmap")).getImageBytes().length
                  + " " + g.getDefaultNamedStyleSheet().getName());
        for (Enumeration e = cm.getConceptRefs(); e.hasMoreElements();) describeNode(lines, (Node)e.nextElement(), g);
        for (Enumeration e = cm.getLinkingPhraseRefs(); e.hasMoreElements();) describeNode(lines, (Node)e.nextElement(), g);
        // Each connection becomes "from>to" by label, plus direction, line color, thickness, the
        // end's connection point and its control points, so shape details are compared too.
        for (Enumeration e = cm.getConnectionRefs(); e.hasMoreElements();) {
            Connection c = (Connection)e.nextElement();
            GraphicalConnection gc = (GraphicalConnection)c.getGraphicalRepRef(g.getId());
            List<Object> pts = Collections.list(gc.getControlPointRefs());
            lines.add("con " + c.getFirstNodeRef().getLabel() + ">" + c.getSecondNodeRef().getLabel() + " "
                      + style(gc, "direction") + " " + style(gc, "line.color") + " " + style(gc, "line.thickness")
                      + " " + gc.getSecondNodeConnectionPointPos() + " " + pts);
        }
        // Sorting makes the list independent of model order, so describe(a).equals(describe(b))
        // compares content only.
        Collections.sort(lines);
        return lines;
    }

    static void describeNode(List<String> lines, Node n, GraphicalConceptMap g) throws Exception
    {
        GraphicalNode gn = (GraphicalNode)n.getGraphicalRepRef(g.getId());
        // The class's simple name tells concepts from linking phrases, and every style read goes
        // through style, so inherited values are part of the line.
        String s = n.getClass().getSimpleName() + " " + n.getLabel() + " " + gn.getX() + "," + gn.getY()
                   + " bg=" + style(gn, "background.color") + " size=" + style(gn, "text.font.size")
                   + " fstyle=" + style(gn, "text.font.style") + " shape=" + style(gn, "border.shape")
                   + " w=" + style(gn, "width") + " align=" + style(gn, "text.vertical_alignment")
                   + " comment=" + n.getLongComment() + " note=" + n.get("note")
                   + " local=" + Collections.list(gn.getLocalStyles());
        for (Enumeration e = n.getResourceGroupRefs(); e.hasMoreElements();) {
            ResourceGroup rg = (ResourceGroup)e.nextElement();
            // Each resource group adds its icon name, then each of its links as
            // label@url/mimetype.
            s += " group=" + ((GraphicalResourceGroup)rg.getGraphicalRepRef(g.getId())).getIconName();
            for (Enumeration e2 = rg.getResourceLinkRefs(); e2.hasMoreElements();) {
                ResourceLink rl = (ResourceLink)e2.nextElement();
                s += " link=" + rl.getLabel() + "@" + rl.getResourceURL() + "/" + rl.getMIMETypeRef();
            }
        }
        lines.add(s);
    }

    @Test
    public void importsTheDocumentIntoTheModel() throws Exception
    {
        ConceptMap cm = read(CXL);
        GraphicalConceptMap g = gcm(cm);
        Node plants = node(cm, "Plants"), leaves = node(cm, "Leaves"), have = node(cm, "have");
        assertTrue(plants instanceof Concept && have instanceof LinkingPhrase);
        GraphicalNode gp = (GraphicalNode)plants.getGraphicalRepRef(g.getId());
        assertEquals(100, gp.getX());
        assertEquals(50, gp.getY());
        // The appearance's "255,0,0,255" is read as red with full alpha, which equals Color(255,
        // 0, 0).
        assertEquals(new Color(255, 0, 0), style(gp, "background.color"));
        assertEquals(14, style(gp, "text.font.size"));
        assertEquals(1, style(gp, "border.shape"));            // from the map's default sheet
        assertEquals("kept", plants.get("note"));
        GraphicalNode gl = (GraphicalNode)leaves.getGraphicalRepRef(g.getId());
        assertEquals(new Color(255, 255, 0), style(gl, "background.color"));   // through named1
        // font-style="bold" on the named sheet yields 1, the value of Font.BOLD.
        assertEquals(1, style(gl, "text.font.style"));
        assertEquals(120, style(gl, "width"));
        // min-width 120 must also hold in the measured bounds, not only in the style value.
        assertTrue(gl.getBounds(new DrawingContext()).width >= 120);
        Connection k2 = (Connection)have.getOutgoingConnectionRefs().nextElement();
        assertSame(leaves, k2.getSecondNodeRef());
        assertSame(k2, leaves.getIncomingConnectionRefs().nextElement());
        GraphicalConnection gk2 = (GraphicalConnection)k2.getGraphicalRepRef(g.getId());
        // arrowhead="yes" yields direction 1, while the thickness of 2 comes from the default
        // sheet's connection-style.
        assertEquals(1, style(gk2, "direction"));
        assertEquals(2, style(gk2, "line.thickness"));
        // to-pos="top" on k2 is stored as connection point position 1.
        assertEquals(1, gk2.getSecondNodeConnectionPointPos());
        ResourceGroup rg = (ResourceGroup)plants.getResourceGroupRefs().nextElement();
        // A webaddress group's icon name is "rg:" followed by the MIME type of its link.
        assertEquals("rg:text/x-url", ((GraphicalResourceGroup)rg.getGraphicalRepRef(g.getId())).getIconName());
        assertEquals("http://example.org/plants", ((ResourceLink)rg.getResourceLinkRefs().nextElement()).getResourceURL());
        assertEquals("Highlight", g.getDefaultNamedStyleSheet().getName());
        assertEquals(4, ((ExtIcon)style(g, "background.bitmap")).getIconWidth());
        // The resource id is taken from the last field of the source value.
        assertEquals(new ObjectId("R1"), cm.getResourceInfoRef().getResourceId());
        // removeTrans takes the flag out of the model; it is null here because the document has
        // positions, whereas a document without them gives FALSE.
        assertNull(cm.removeTrans("HAS_ANY_POS_INFO"));
    }

    @Test
    public void exportedMapImportsToTheSameModel() throws Exception
    {
        ConceptMap cm = read(CXL);
        Concept extra = new Concept("image bytes"); // words the reader would take for image data
        GraphicalConcept ge = new GraphicalConcept(extra);
        ge.setX(400);
        ge.setY(60);
        cm.addConceptRef(extra);
        // Added with a rep for the selected graphical map so that describe finds its position and
        // styles.
        extra.addGraphicalRepRef(gcm(cm), ge);
        Concept temp = new Concept("temporary");
        // Added only as a transient entity, which the export is expected to leave out.
        cm.addTransientEntityRef(temp);
        temp.addGraphicalRepRef(gcm(cm), new GraphicalConcept(temp));

        File f = new File(tmp.getRoot(), "out.cxl");
        // With both flags false a single file is written and its path is the only element
        // returned.
        String[] files = CXLExporter.writeEncodedMap(cm, f.getPath(), false, false);
        assertEquals(1, files.length);
        ConceptMap again = CXLImporter.getDecodedMapWithXcp(new FileInputStream(f));
        assertEquals(describe(cm), describe(again));
        assertEquals(3, Collections.list(again.getConceptRefs()).size());   // the transient one is left out
        // A second round trip with the last flag set must still describe the same as the original.
        assertEquals(describe(cm), describe(read(Files.readString(new File(CXLExporter.writeEncodedMap(again,
                     new File(tmp.getRoot(), "b64.cxl").getPath(), false, true)[0]).toPath()))));
    }

    @Test
    public void separateImagesAreWrittenBesideTheFile() throws Exception
    {
        File dir = tmp.newFolder("maps");
        // With the third flag set, two paths come back: the map first, then the image file.
        String[] files = CXLExporter.writeEncodedMap(read(CXL), new File(dir, "My Map.cxl").getPath(), true, false);
        assertEquals(2, files.length);
        File img = new File(files[1]);
        assertEquals(dir, img.getParentFile());
        assertEquals(4, ImageIO.read(img).getWidth());
        String cxl = Files.readString(new File(files[0]).toPath());
        // The image attribute then holds the image file's name rather than inline Base64 data.
        assertTrue(cxl.contains("bytes=\"" + img.getName() + "\""));
        assertFalse(cxl.contains(png()));
    }

    @Test
    public void styleSheetRoundTrips() throws Exception
    {
        // The parent holds only the font size, so the round trip also covers an entry that the
        // child sheet does not set itself.
        StyleSheet parent = new StyleSheet();
        parent.put("nlk.base.graphicalconcept.text.font.size", 18);
        StyleSheet ss = new StyleSheet();
        ss.setParent(parent);
        ss.put("nlk.base.graphicalconcept.text.color", new ExtColor(10, 20, 30));
        ss.put("nlk.base.graphicallinkingphrase.border.shape", 3);
        ss.put("nlk.base.graphicalconnection.direction", 5);
        ss.put("nlk.base.graphicalresourcelink.text.font.style", 3);
        ss.put("nlk.base.graphicalconceptmap.background.color", new ExtColor(1, 2, 3));
        File f = new File(tmp.getRoot(), "style.cxl");
        CXLExporter.writeEncodedStyleSheet(ss, f.getPath());
        // Writing to a file and to a string must produce identical text.
        assertEquals(Files.readString(f.toPath()), CXLExporter.getEncodedStyleSheetAsString(ss));
        // Read back with getDecodedMap; the sheet ends up as the graphical map's style sheet.
        StyleSheet back = gcm(CXLImporter.getDecodedMap(new FileInputStream(f))).getStyleSheet();
        for (String key : new String[] {"nlk.base.graphicalconcept.text.font.size", "nlk.base.graphicalconcept.text.color",
                                        "nlk.base.graphicallinkingphrase.border.shape", "nlk.base.graphicalconnection.direction",
                                        "nlk.base.graphicalresourcelink.text.font.style", "nlk.base.graphicalconceptmap.background.color"})
            assertEquals(key, ss.get(key), back.get(key));
    }

    /** "key=value" of each entity's extra properties, then of its graphical rep's. */
    static List<String> extras(ConceptMap cm) throws Exception
    {
        GraphicalConceptMap g = gcm(cm);
        Node plants = node(cm, "Plants");
        // The first link of the first resource group on Plants, the r1 link in the sample.
        ResourceLink rl = (ResourceLink)((ResourceGroup)plants.getResourceGroupRefs().nextElement()).getResourceLinkRefs().nextElement();
        Connection k2 = (Connection)node(cm, "have").getOutgoingConnectionRefs().nextElement();
        List<String> l = new ArrayList<>();
        // Order is map, graphical map, Plants, its rep, k2, its rep, link, its rep; TreeMap sorts
        // the keys so each entry prints the same way every time.
        for (BaseStorableObject o : List.of(cm, g, plants, plants.getGraphicalRepRef(g.getId()), k2, k2.getGraphicalRepRef(g.getId()),
                                            rl, rl.getGraphicalRepRef(g.getId())))
            l.add(new java.util.TreeMap<>(o.getProperties()).toString());
        return l;
    }

    @Test
    public void extraGraphicalPropertiesGoToTheGraphicalReps() throws Exception
    {
        // Replaces the end of the existing extra-properties-list, keeping c1's note, and appends
        // an extra-graphical-properties-list; both use the ids R1, c1, k2 and r1.
        String both = "<properties-list id=\"R1\"><property key=\"m\" value=\"1\"/></properties-list>"
            + "<properties-list id=\"k2\"><property key=\"w\" value=\"3\"/></properties-list>"
            + "<properties-list id=\"r1\"><property key=\"seen\" value=\"yes\"/></properties-list></extra-properties-list>"
            + "<extra-graphical-properties-list><properties-list id=\"R1\"><property key=\"gm\" value=\"2\"/></properties-list>"
            + "<properties-list id=\"c1\"><property key=\"shade\" value=\"dark\"/></properties-list>"
            + "<properties-list id=\"k2\"><property key=\"bend\" value=\"soft\"/></properties-list>"
            + "<properties-list id=\"r1\"><property key=\"pin\" value=\"left\"/></properties-list></extra-graphical-properties-list>";
        ConceptMap cm = read(CXL.replace("</extra-properties-list>", both));
        // Pairs with extras' order: e.g. R1's "m" lands on the map and its "gm" on the graphical
        // map, while c1's note stays on the concept and shade moves to its rep.
        List<String> expected = List.of("{m=1}", "{gm=2}", "{note=kept}", "{shade=dark}", "{w=3}", "{bend=soft}", "{seen=yes}", "{pin=left}");
        assertEquals(expected, extras(cm));
        File f = new File(tmp.getRoot(), "extras.cxl");
        CXLExporter.writeEncodedMap(cm, f.getPath(), false, false);
        assertEquals(expected, extras(CXLImporter.getDecodedMapWithXcp(new FileInputStream(f))));
    }

    public static class Probe
    {
        /**
         * Set by any call of the constructor, so a Probe created while a document is parsed is
         * detectable.
         */
        static boolean made;

        public Probe()
        {
            made = true;
        }
    }

    @Test
    public void encodedValuesRoundTripButMakeNoOtherClass() throws Exception
    {
        ConceptMap cm = read(CXL);
        // A Vector of a string and an integer, so the encoding has to keep both element types.
        java.util.Vector<Object> tags = new java.util.Vector<>(List.of("green", 3));
        node(cm, "Plants").put("tags", tags);
        File f = new File(tmp.getRoot(), "tags.cxl");
        CXLExporter.writeEncodedMap(cm, f.getPath(), false, false);
        assertEquals(tags, node(CXLImporter.getDecodedMapWithXcp(new FileInputStream(f)), "Plants").get("tags"));

        String probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><java><object class=\"" + Probe.class.getName() + "\"/></java>";
        // The Probe document is escaped into the note attribute; the checks below expect no Probe
        // to be created and the note to come back as that exact string.
        ConceptMap other = read(CXL.replace("value=\"kept\"", "value=\"" + probe.replace("\"", "&quot;").replace("<", "&lt;") + "\""));
        assertFalse(Probe.made);
        assertEquals(probe, node(other, "Plants").get("note"));
    }

    @Test
    public void malformedDocumentGivesSAXException() throws Exception
    {
        try {
            // The concept element is never closed before </map>, so the XML is not well formed.
            read("<cmap><map><concept-list><concept id=\"c1\"></map></cmap>");
            fail();
        } catch (SAXException expected) {
        }
    }

    @Test
    public void mapWithoutPositionsIsMarked() throws Exception
    {
        // A document with no appearance lists at all, so no node has a position.
        ConceptMap cm = read("<cmap><map><concept-list><concept id=\"c1\" label=\"A\"/></concept-list></map></cmap>");
        assertEquals(Boolean.FALSE, cm.removeTrans("HAS_ANY_POS_INFO"));
    }
}
