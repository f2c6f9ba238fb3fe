/*
 * Builds a whole CXL document in one string buffer and then writes it as UTF-8. A map goes out as
 * a fixed order of lists: metadata, nodes, connections, resource groups, appearances, style sheets
 * and extra properties. The writing methods leave the map and cmap elements open, so the static
 * entry points can add the image list before closing them. Style sheets and images met along the
 * way are registered with generated ids in identity maps and vectors. Each is then written once,
 * and entities only refer to it. Each static entry point makes a new exporter, since this state
 * belongs to one document.
 */
package nlk.xml;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LocalStyleInfo;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.xml.util.XMLHelper;

import org.xml.sax.SAXException;

/**
 * Writes concept maps and style sheets as CXL, the way CXLImporter reads it back. Transient
 * entities are left out. Images (style values) are written base64 in image elements, or as
 * files beside the CXL file that the image elements name.
 */
public class CXLExporter
{
    /**
     * These ids replace the own ids of the map's default sheet and of the latest-changes sheet;
     * the latest-changes sheet is matched by id or by name.
     */
    public static final String DEFAULT_SS_ID = "_Default_";
    public static final String LATEST_CHANGES_SS_ID = "_LatestChanges_";

    /**
     * Holds the whole document as it is built; nothing reaches disk until the document is
     * complete.
     */
    protected StringBuilder _sb = new StringBuilder(4096);
    /**
     * When set, every text value is base64-marked, not only those that XMLHelper finds need it.
     */
    protected boolean _bB64All = false;
    /** Images met in styles, with the ids they are written under. */
    protected Map _images = new IdentityHashMap();
    /**
     * Images in the order they were met. The position gives the number in the image id and, with
     * separate images, the file number.
     */
    protected Vector _vImages = new Vector(2);
    /** Style sheets to write in the style-sheet list, with their ids. */
    protected Map _sheetIds = new IdentityHashMap();
    /**
     * Sheets to write, in registration order; encodeStyleSheets walks this vector while it can
     * still grow.
     */
    protected Vector _vSheets = new Vector(3);
    /**
     * This sheet is written under DEFAULT_SS_ID, merged with its parents and without a parent-id.
     */
    protected StyleSheet _defaultSS = null;
    /**
     * Layout context for computeGraphicalData, so that node bounds can be read while appearances
     * are written.
     */
    protected DrawingContext _dc = new DrawingContext();

    /**
     * Writes cm to the file path.
     * @param bSeparateImages write each image to its own file beside path, not into the CXL
     * @param bB64All         write every text value base64-marked (see XMLHelper)
     * @return the files written, the CXL file first
     */
    public static String[] writeEncodedMap(ConceptMap cm, String path, boolean bSeparateImages, boolean bB64All)
        throws SAXException, IOException
    {
        // encodeMap leaves map and cmap open, so the image list can still be added before they are
        // closed.
        CXLExporter x = new CXLExporter();
        x._bB64All = bB64All;
        x.encodeMap(cm);
        Vector files = new Vector(3);
        files.add(path);
        File cxl = new File(path);
        Vector imageFiles = new Vector(2);
        if (bSeparateImages) {
            // Takes the CXL file name without its last extension and turns each character other
            // than a letter, digit, '_' or '-' into '_': "My Map.v2.cxl" gives "My_Map_v2".
            String base = cxl.getName().replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_-]", "_");
            for (int i = 0; i < x._vImages.size(); i++) {
                ExtIcon ei = (ExtIcon)x._vImages.elementAt(i);
                // Files are numbered from 1 in _vImages order, so the i-th name matches the i-th
                // image element: the first image of "My_Map_v2" becomes relbkimg_My_Map_v2_1 with
                // its format name as extension.
                String name = "relbkimg_" + base + "_" + (i + 1) + "." + ei.getFormatName();
                File f = new File(cxl.getAbsoluteFile().getParentFile(), name);
                // Image files are written before the CXL file, so a failing image write throws and
                // leaves the CXL file unwritten.
                writeBytes(f, ei.getImageBytes());
                files.add(f.getPath());
                imageFiles.add(name);
            }
        }
        // With null, the image elements carry their base64 bytes instead of file names.
        x.encodeImages(bSeparateImages ? imageFiles : null);
        x.close("map");
        x.close("cmap");
        writeBytes(cxl, x._sb.toString().getBytes(StandardCharsets.UTF_8));
        // Returns the CXL path first, then each image file in number order.
        return (String[])files.toArray(new String[files.size()]);
    }

    /** Writes ss (with all it inherits) as the default style sheet of an otherwise empty map. */
    public static void writeEncodedStyleSheet(StyleSheet ss, String path) throws SAXException, IOException
    {
        writeBytes(new File(path), encodeStyleSheet(ss).getBytes(StandardCharsets.UTF_8));
    }

    /** The CXL text writeEncodedStyleSheet writes, or null when ss cannot be encoded. */
    public static String getEncodedStyleSheetAsString(StyleSheet ss)
    {
        try {
            // Only runtime exceptions become null; encodeStyleSheet throws no checked ones.
            return encodeStyleSheet(ss);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes ss the default sheet before anything else, so it is written merged with all it
     * inherits. An otherwise empty map element then holds the style-sheet list and any images in
     * base64.
     */
    protected static String encodeStyleSheet(StyleSheet ss)
    {
        CXLExporter x = new CXLExporter();
        x._sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.open("cmap", new String[0], false);
        x.open("map", new String[0], false);
        x._defaultSS = ss;
        x.sheetId(ss);
        x.encodeStyleSheets();
        x.encodeImages(null);
        x.close("map");
        x.close("cmap");
        return x._sb.toString();
    }

    protected static void writeBytes(File f, byte[] data) throws IOException
    {
        // The stream is closed even when the write fails; the exception still reaches the caller.
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // ---- XML writing

    protected static String escape(String s, boolean bAttr)
    {
        // In attribute values, quotes, newlines and tabs also become character references: a quote
        // would end the value, and a parser would normalize the whitespace to spaces. Carriage
        // returns are escaped everywhere, since parsers turn them into line feeds.
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(bAttr ? "&quot;" : "\""); break;
                case '\n': b.append(bAttr ? "&#10;" : "\n"); break;
                case '\r': b.append("&#13;"); break;
                case '\t': b.append(bAttr ? "&#9;" : "\t"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Opens an element with attributes (name, value pairs; null values are left out). */
    protected void open(String name, String[] attrs, boolean bEmpty)
    {
        _sb.append('<').append(name);
        // Attributes come as name, value pairs. A null value drops the pair, and the i + 1 bound
        // ignores a trailing name with no value.
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] == null) continue;
            _sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1], true)).append('"');
        }
        // A self-closing element when bEmpty; otherwise the caller must close it with close(name).
        _sb.append(bEmpty ? "/>\n" : ">\n");
    }

    protected void open(String name, Vector attrs, boolean bEmpty)
    {
        open(name, (String[])attrs.toArray(new String[attrs.size()]), bEmpty);
    }

    protected void close(String name)
    {
        _sb.append("</").append(name).append(">\n");
    }

    protected void textElement(String name, String text)
    {
        // A null text writes no element at all, so missing metadata simply disappears.
        if (text == null) return;
        _sb.append('<').append(name).append('>').append(escape(text, false)).append("</").append(name).append(">\n");
    }

    /** A text value, base64-marked when asked for or when it could be misread. */
    protected String text(String s)
    {
        // Null passes through, so open and add leave the attribute out.
        if (s == null) return null;
        return _bB64All ? XMLHelper.b64encode(s) : XMLHelper.b64encodeIfNeeded(s);
    }

    protected static String str(Object o)
    {
        return o == null ? null : o.toString();
    }

    // ---- the map

    protected void encodeMap(ConceptMap cm)
    {
        // The selected graphical representation supplies layout and styles and must be a
        // GraphicalConceptMap.
        GraphicalConceptMap gcm = (GraphicalConceptMap)cm.getSelectedGraphicalRepRef();
        ResourceInfo ri = cm.getResourceInfoRef();
        _defaultSS = gcm.getStyleSheet();
        // The default and latest-changes sheets are registered first, so they lead the style-sheet
        // list and take their fixed ids first.
        if (_defaultSS != null) sheetId(_defaultSS);
        if (gcm.getLatestChangesStyleSheet() != null) sheetId(gcm.getLatestChangesStyleSheet());
        // Layout must be computed before encodeNodeAppearance reads node bounds.
        gcm.computeGraphicalData(_dc);

        _sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        open("cmap", new String[0], false);
        if (ri != null) encodeResourceInfo(ri);
        // Registering the named default sheet here also lists it for encodeStyleSheets.
        String named = gcm.getDefaultNamedStyleSheet() == null ? null : sheetId(gcm.getDefaultNamedStyleSheet());
        open("map", new String[] {"width", String.valueOf(gcm.getCanvasWidth()),
                                  "height", String.valueOf(gcm.getCanvasHeight()),
                                  "header", text(cm.getHeaderText()), "footer", text(cm.getFooterText()),
                                  "default-stylesheet-id", named}, false);
        // Collects concepts, then linking phrases, in writing order; resource groups and extra
        // properties reuse this list.
        Vector nodes = new Vector(11);
        open("concept-list", new String[0], false);
        for (Enumeration e = cm.getConceptRefs(); e.hasMoreElements();) nodes.add(encodeNode("concept", (Node)e.nextElement()));
        close("concept-list");
        open("linking-phrase-list", new String[0], false);
        for (Enumeration e = cm.getLinkingPhraseRefs(); e.hasMoreElements();) nodes.add(encodeNode("linking-phrase", (Node)e.nextElement()));
        close("linking-phrase-list");
        open("connection-list", new String[0], false);
        for (Enumeration e = cm.getConnectionRefs(); e.hasMoreElements();) {
            Connection c = (Connection)e.nextElement();
            open("connection", new String[] {"id", str(c.getId()), "from-id", str(c.getFirstNodeRef().getId()),
                                             "to-id", str(c.getSecondNodeRef().getId()),
                                             "isBidirectional", c.isBidirectional() ? "true" : null}, true);
        }
        close("connection-list");

        // encodeResourceGroups fills this with the graphical links that have a representation in
        // this map; resource appearances and extra properties use it.
        Vector links = new Vector(3);
        open("resource-group-list", new String[0], false);
        for (int i = 0; i < nodes.size(); i++) encodeResourceGroups((Node)nodes.elementAt(i), gcm, links);
        close("resource-group-list");

        open("concept-appearance-list", new String[0], false);
        for (Enumeration e = cm.getConceptRefs(); e.hasMoreElements();) encodeNodeAppearance("concept-appearance", (Node)e.nextElement(), gcm);
        close("concept-appearance-list");
        open("linking-phrase-appearance-list", new String[0], false);
        for (Enumeration e = cm.getLinkingPhraseRefs(); e.hasMoreElements();) encodeNodeAppearance("linking-phrase-appearance", (Node)e.nextElement(), gcm);
        close("linking-phrase-appearance-list");
        open("connection-appearance-list", new String[0], false);
        for (Enumeration e = cm.getConnectionRefs(); e.hasMoreElements();) encodeConnectionAppearance((Connection)e.nextElement(), gcm);
        close("connection-appearance-list");
        open("resource-appearance-list", new String[0], false);
        for (int i = 0; i < links.size(); i++) {
            GraphicalResourceLink grl = (GraphicalResourceLink)links.elementAt(i);
            Vector attrs = attrs("id", str(grl.getEntityRef().getId())), style = new Vector(8);
            resourceStyleAttrs(style, grl.getStyleSheet());
            // A link whose sheet is listed gets only a stylesheet-id; otherwise it gets its
            // sheet's own resource style values.
            addStyle(attrs, grl.getStyleSheet(), style);
            open("resource-appearance", attrs, true);
        }
        close("resource-appearance-list");

        // Every sheet of every style sheet group is registered before the list is written, so
        // groups can name them by id in the extra properties.
        for (Enumeration e = gcm.getStyleSheetGroups(); e.hasMoreElements();)
            for (Enumeration e2 = ((StyleSheetGroup)e.nextElement()).getStyleSheets(); e2.hasMoreElements();)
                sheetId((StyleSheet)e2.nextElement());
        // This also writes the parent sheets that addStyle registered while appearances were
        // written.
        encodeStyleSheets();
        encodeExtraProperties(cm, gcm, ri, nodes, links);
    }

    protected void encodeResourceInfo(ResourceInfo ri)
    {
        open("res-meta", new String[0], false);
        textElement("title", ri.getResourceName());
        textElement("description", ri.getResourceDescription());
        if (ri.getKeywords() != null && !ri.getKeywords().isEmpty()) {
            StringBuilder b = new StringBuilder();
            // Keywords are joined with commas into one subject: ["a", "b"] gives "a,b".
            for (int i = 0; i < ri.getKeywords().size(); i++) b.append(i > 0 ? "," : "").append(ri.getKeywords().elementAt(i));
            textElement("subject", b.toString());
        }
        encodePerson("rightsHolder", ri.getResourceOwnerInfo());
        encodePerson("creator", ri.getResourceCreatorInfo());
        encodePerson("contributor", ri.getResourceAuthorInfo());
        // A negative size writes no extent.
        if (ri.getResourceSize() >= 0) textElement("extent", ri.getResourceSize() + " bytes");
        textElement("created", isoDate(ri.getTimeResourceAddedRef()));
        textElement("modified", isoDate(ri.getTimeResourceModifiedRef()));
        Locale l = ri.getLocale();
        // Writes language and country as a tag: language en with country US gives "en-US", and
        // "en" alone when there is no country.
        if (l != null) textElement("language", l.getLanguage() + (l.getCountry().length() > 0 ? "-" + l.getCountry() : ""));
        textElement("format", str(ri.getResourceMIMETypeRef()));
        textElement("type", ri.getResourceOtherTypeInfo());
        // Each missing id becomes a marker, so the value keeps the form
        // cmap:server:folder:resource.
        textElement("source", "cmap:" + (ri.getCachedServerId() == null ? "?SID?" : ri.getCachedServerId().toString())
                              + ":" + (ri.getCachedProjectId() == null ? "?FID?" : ri.getCachedProjectId().toString())
                              + ":" + (ri.getResourceId() == null ? "?RID?" : ri.getResourceId().toString()));
        close("res-meta");
    }

    protected void encodePerson(String element, String[] info)
    {
        // info holds name, email and organisation at 0, 1 and 2. Nothing is written without a
        // name; with a name, the array needs all three slots.
        if (info == null || info[0] == null) return;
        open(element, new String[0], false);
        textElement("FN", info[0]);
        textElement("EMAIL", info[1]);
        if (info[2] != null) {
            open("ORG", new String[0], false);
            textElement("Orgname", info[2]);
            close("ORG");
        }
        close(element);
    }

    /** ISO 8601 to the second, with the zone as "+hh:mm". */
    protected static String isoDate(Date d)
    {
        if (d == null) return null;
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(d);
        // The pattern writes the zone as +hhmm, so a colon goes before its last two characters:
        // "+0530" becomes "+05:30".
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }

    protected static Vector attrs(String name, String value)
    {
        Vector v = new Vector(8);
        v.add(name);
        v.add(value);
        return v;
    }

    protected static void add(Vector attrs, String name, Object value)
    {
        // Null values add nothing, which is how each optional attribute is left out.
        if (value == null) return;
        attrs.add(name);
        attrs.add(value.toString());
    }

    protected Node encodeNode(String element, Node n)
    {
        Vector attrs = attrs("id", str(n.getId()));
        add(attrs, "label", text(n.getLabel()));
        if (n.getParentBigNodeRef() != null) add(attrs, "parent-id", n.getParentBigNodeRef().getId());
        add(attrs, "short-comment", text(n.getShortComment()));
        add(attrs, "long-comment", text(n.getLongComment()));
        add(attrs, "uri", text(n.getURI()));
        if (n.getNodeLocked()) add(attrs, "edit-locked", "true");
        // The node's _weight, _weightIsChangable and _rulesVector properties go out here as
        // attributes and rules; encodePropertyList skips them.
        add(attrs, "state", n.get("_weight"));
        add(attrs, "state-is-changeable", n.get("_weightIsChangable"));
        Integer gt = n.getGroupType();
        // A group type of 0 or null writes nothing; 1 gives stack and any other value gives tree.
        if (gt != null && gt.intValue() != 0) add(attrs, "group-type", gt.intValue() == 1 ? "stack" : "tree");
        add(attrs, "group-order", n.getGroupOrder());
        if (Boolean.TRUE.equals(n.getGroupConnected())) add(attrs, "group-connected", "true");
        Vector rules = (n.get("_rulesVector") instanceof Vector) ? (Vector)n.get("_rulesVector") : new Vector(0);
        // The node element is self-closing unless it holds if-rule children.
        open(element, attrs, rules.isEmpty());
        if (!rules.isEmpty()) {
            for (int i = 0; i < rules.size(); i++) {
                // Each rule is a colon-separated string whose first field is not written; five
                // NULL fields are appended so that p[1] to p[5] exist. "r:eq:5:a" gives
                // condition-check eq, condition-value 5 and result-true a, and leaves out
                // result-false and reverse-nodes, which are NULL.
                String[] p = (rules.elementAt(i) + ":NULL:NULL:NULL:NULL:NULL").split(":");
                open("if-rule", new String[] {"condition-check", p[1], "condition-value", p[2], "result-true", p[3],
                                              "result-false", p[4].equals("NULL") ? null : p[4],
                                              "reverse-nodes", p[5].equals("NULL") ? null : p[5]}, true);
            }
            close(element);
        }
        // Returns n so that encodeMap can collect it while writing.
        return n;
    }

    /** Inverse of CXLImporter.getResourceGroupType. */
    protected static String groupType(String iconName)
    {
        String[][] types = {{"rg:x-unknown/x-unknown", "unknown"}, {"rg:image", "image"}, {"rg:x-soup/x-storable", "soup"},
                            {"rg:x-compositehtml/x-storable", "html"}, {"rg:x-cmap/x-storable", "cmap"},
                            {"rg:text/plain", "text"}, {"rg:text/html", "text-and-image"}, {"rg:audio", "audio"},
                            {"rg:video", "video"}, {"rg:x-exec", "executable"}, {"rg:x-cdt/x-mbx", "discussion-thread"},
                            {"rg:x-org/x-storable", "organizer"}, {"rg:x-orgemail/x-storable", "email"},
                            {"rg:text/x-url", "webaddress"}, {"shortcut", "shortcut"}};
        // Names match case-insensitively; a null or unknown icon name gives text-and-image.
        for (int i = 0; i < types.length; i++) if (types[i][0].equalsIgnoreCase(iconName)) return types[i][1];
        return "text-and-image";
    }

    protected void encodeResourceGroups(Node n, GraphicalConceptMap gcm, Vector links)
    {
        // A node's shortcut becomes its own resource group of type shortcut, written ahead of its
        // other groups.
        if (n.getShortcutRef() != null) {
            open("resource-group", new String[] {"parent-id", str(n.getId()), "group-type", "shortcut"}, false);
            encodeLink(n.getShortcutRef());
            close("resource-group");
        }
        for (Enumeration e = n.getResourceGroupRefs(); e.hasMoreElements();) {
            ResourceGroup rg = (ResourceGroup)e.nextElement();
            // Groups without links are left out.
            if (rg.getResourceLinkCount() == 0) continue;
            GraphicalResourceGroup grg = (GraphicalResourceGroup)rep(rg, gcm);
            open("resource-group", new String[] {"parent-id", str(n.getId()),
                                                 "group-type", text(groupType(grg == null ? null : grg.getIconName()))}, false);
            for (Enumeration e2 = rg.getResourceLinkRefs(); e2.hasMoreElements();) {
                ResourceLink rl = (ResourceLink)e2.nextElement();
                encodeLink(rl);
                GraphicalEntity grl = rep(rl, gcm);
                // Only links with a representation in this map get a resource appearance.
                if (grl != null) links.add(grl);
            }
            close("resource-group");
        }
    }

    protected void encodeLink(ResourceLink rl)
    {
        ResourceReference rr = rl.getResourceReferenceRef();
        open("resource", new String[] {"id", str(rl.getId()), "label", text(rl.getLabel()),
                                       "description", text(rl.getDescription()), "resource-name", text(rl.getResourceName()),
                                       "resource-mimetype", text(str(rl.getMIMETypeRef())),
                                       "resource-server-id", rr == null ? null : str(rr.getServerId()),
                                       "resource-folder-id", rr == null ? null : str(rr.getProjectId()),
                                       "resource-id", rr == null ? null : str(rr.getResourceId()),
                                       "resource-url", text(rl.getResourceURL()),
                                       "focus-entity-id", str(rl.getFocusId())}, true);
    }

    protected static GraphicalEntity rep(Entity e, GraphicalConceptMap gcm)
    {
        // Any failure to look up the representation counts as none, and callers then skip the
        // entity.
        try {
            return e.getGraphicalRepRef(gcm.getId());
        } catch (Exception x) {
            return null;
        }
    }

    protected void encodeNodeAppearance(String element, Node n, GraphicalConceptMap gcm)
    {
        GraphicalNode gn = (GraphicalNode)rep(n, gcm);
        if (gn == null) return;
        // Width and height come from the laid-out bounds, rounded to whole numbers; x and y are
        // the node's own position.
        java.awt.geom.Rectangle2D.Float r = gn.getBounds2D(_dc);
        Vector attrs = attrs("id", str(n.getId()));
        add(attrs, "x", Integer.valueOf(gn.getX()));
        add(attrs, "y", Integer.valueOf(gn.getY()));
        add(attrs, "width", Integer.valueOf(Math.round(r.width)));
        add(attrs, "height", Integer.valueOf(Math.round(r.height)));
        if (gn.isExpanded()) add(attrs, "expanded", "true");
        Vector style = new Vector(8);
        // The prefix, the style type followed by a dot, selects this kind of node's keys in the
        // sheet.
        nodeStyleAttrs(style, gn.getStyleSheet(), gn.getStyleType() + ".");
        addStyle(attrs, gn.getStyleSheet(), style);
        Vector styles = new Vector(2);
        for (Enumeration e = gn.getLocalStyles(); e.hasMoreElements();) styles.add(e.nextElement());
        // The element is self-closing unless it has local styles to nest.
        open(element, attrs, styles.isEmpty());
        if (styles.isEmpty()) return;
        for (int i = 0; i < styles.size(); i++) encodeLocalStyle((LocalStyleInfo)styles.elementAt(i));
        close(element);
    }

    /** One localized-style element per attribute (the inverse of CXLImporter.addLocalizedStyle). */
    protected void encodeLocalStyle(LocalStyleInfo lsi)
    {
        // begin and end give the character range of the styled text.
        Vector attrs = attrs("begin", String.valueOf(lsi._startIndex));
        add(attrs, "end", String.valueOf(lsi._endIndex));
        Object v = lsi._value;
        TextAttribute a = lsi._attrib;
        String style = null;
        // Family, size and color each get their own attribute. The other known attributes go into
        // font-style as on or off: a weight other than WEIGHT_BOLD gives not-bold.
        if (a == TextAttribute.FAMILY) add(attrs, "font-name", text(str(v)));
        else if (a == TextAttribute.SIZE) add(attrs, "font-size", v);
        else if (a == TextAttribute.FOREGROUND) add(attrs, "font-color", color(v));
        else if (a == TextAttribute.WEIGHT) style = TextAttribute.WEIGHT_BOLD.equals(v) ? "bold" : "not-bold";
        else if (a == TextAttribute.POSTURE) style = TextAttribute.POSTURE_OBLIQUE.equals(v) ? "italic" : "not-italic";
        else if (a == TextAttribute.UNDERLINE) style = TextAttribute.UNDERLINE_LOW_ONE_PIXEL.equals(v) ? "underline" : "not-underline";
        else if (a == TextAttribute.SUPERSCRIPT)
            style = TextAttribute.SUPERSCRIPT_SUPER.equals(v) ? "superscript" : TextAttribute.SUPERSCRIPT_SUB.equals(v) ? "subscript" : "not-supersubscript";
        else return;
        // Any other text attribute has already returned and writes nothing. For family, size and
        // color, style is null and add drops it.
        add(attrs, "font-style", style);
        open("localized-style", attrs, true);
    }

    protected void encodeConnectionAppearance(Connection c, GraphicalConceptMap gcm)
    {
        GraphicalConnection gc = (GraphicalConnection)rep(c, gcm);
        if (gc == null) return;
        Vector attrs = attrs("id", str(c.getId()));
        add(attrs, "from-pos", position(gc.getFirstNodeConnectionPointPos()));
        add(attrs, "to-pos", position(gc.getSecondNodeConnectionPointPos()));
        Vector style = new Vector(8);
        connectionStyleAttrs(style, gc.getStyleSheet());
        addStyle(attrs, gc.getStyleSheet(), style);
        Vector pts = new Vector(2);
        for (Enumeration e = gc.getControlPointRefs(); e.hasMoreElements();) pts.add(e.nextElement());
        // The element is self-closing unless there are control points.
        open("connection-appearance", attrs, pts.isEmpty());
        if (pts.isEmpty()) return;
        for (int i = 0; i < pts.size(); i++) {
            Point p = (Point)pts.elementAt(i);
            open("control-point", new String[] {"x", String.valueOf(p.x), "y", String.valueOf(p.y)}, true);
        }
        close("connection-appearance");
    }

    protected static String position(int pos)
    {
        String[] names = {"center", "top", "top-right", "right", "bottom-right", "bottom", "bottom-left", "left", "top-left"};
        // Codes 1 to 8 run clockwise from top and 0 is center; any other code also writes center.
        return (pos >= 0 && pos < names.length) ? names[pos] : "center";
    }

    // ---- style sheets

    /** The id a sheet is written under; the sheet is then written in the style-sheet list. */
    protected String sheetId(StyleSheet ss)
    {
        // Ids are kept per sheet object, so a sheet met again gets the same id and is listed once.
        String id = (String)_sheetIds.get(ss);
        if (id != null) return id;
        // The default sheet gets DEFAULT_SS_ID. A sheet whose id or name is LATEST_CHANGES_SS_ID
        // gets that id, and any other sheet gets its own id.
        if (ss == _defaultSS) id = DEFAULT_SS_ID;
        else if (LATEST_CHANGES_SS_ID.equals(str(ss.getId())) || LATEST_CHANGES_SS_ID.equals(ss.getName())) id = LATEST_CHANGES_SS_ID;
        else id = str(ss.getId());
        if (new Vector(_sheetIds.values()).contains(id)) id = new ObjectId().toString();   // another map's sheet, pasted in
        _sheetIds.put(ss, id);
        // Each new sheet is appended, so a sheet registered while encodeStyleSheets runs is still
        // written.
        _vSheets.add(ss);
        return id;
    }

    /**
     * Adds an entity's styles: when its sheet ss is one of the listed sheets, only its
     * stylesheet-id; else the attributes of the sheet's own values and its parent's id.
     */
    protected void addStyle(Vector attrs, StyleSheet ss, Vector styleAttrs)
    {
        // A listed sheet is referred to by id alone, since its values are written once in the
        // list.
        if (ss != null && _sheetIds.containsKey(ss)) {
            add(attrs, "stylesheet-id", _sheetIds.get(ss));
            return;
        }
        attrs.addAll(styleAttrs);
        // Registering the parent here puts it in the style-sheet list.
        if (ss != null && ss.getParent() != null) add(attrs, "stylesheet-id", sheetId(ss.getParent()));
    }

    /** Writes the listed sheets (more may be listed on the way, as parents). */
    protected void encodeStyleSheets()
    {
        open("style-sheet-list", new String[0], false);
        // The size is read on each pass because sheetId may append parents during the loop.
        for (int i = 0; i < _vSheets.size(); i++) {
            StyleSheet ss = (StyleSheet)_vSheets.elementAt(i);
            boolean bDefault = (ss == _defaultSS);
            // The default sheet is flattened with its parents and written without a parent-id.
            // Other sheets hold only their own values and point at their parent.
            StyleSheet vals = bDefault ? ss.mergeWithParent() : ss;
            String parent = (bDefault || ss.getParent() == null) ? null : sheetId(ss.getParent());
            String name = bDefault ? (ss.getName() == null ? DEFAULT_SS_ID : ss.getName()) : ss.getName();
            open("style-sheet", new String[] {"id", sheetId(ss), "name", text(name), "parent-id", parent}, false);
            Vector a = new Vector(8);
            mapStyleAttrs(a, vals);
            // Each style element appears only when the sheet sets at least one of its values.
            if (!a.isEmpty()) open("map-style", a, true);
            a = new Vector(8);
            nodeStyleAttrs(a, vals, GraphicalConcept.getEntityStyleType() + ".");
            if (!a.isEmpty()) open("concept-style", a, true);
            a = new Vector(8);
            nodeStyleAttrs(a, vals, GraphicalLinkingPhrase.getEntityStyleType() + ".");
            if (!a.isEmpty()) open("linking-phrase-style", a, true);
            a = new Vector(8);
            connectionStyleAttrs(a, vals);
            if (!a.isEmpty()) open("connection-style", a, true);
            a = new Vector(8);
            resourceStyleAttrs(a, vals);
            if (!a.isEmpty()) open("resource-style", a, true);
            close("style-sheet");
        }
        close("style-sheet-list");
    }

    protected static Object local(StyleSheet ss, String key)
    {
        // Returns the sheet's own value, not an inherited one, or null when the sheet or the value
        // is missing.
        return ss == null ? null : ss.getLocal(key);
    }

    protected static String color(Object o)
    {
        if (!(o instanceof Color)) return null;
        Color c = (Color)o;
        boolean t = (o instanceof ExtColor) && ((ExtColor)o).isTransparent();
        // Writes r,g,b,a, with alpha 0 for a transparent ExtColor and 255 otherwise, ignoring the
        // Color's own alpha: opaque red gives "255,0,0,255". Non-colors give null.
        return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + (t ? 0 : 255);
    }

    protected static String pick(Object code, String[] names)
    {
        if (!(code instanceof Number)) return null;
        int i = ((Number)code).intValue();
        // The code indexes names. A non-number, an out-of-range code or a null entry gives null,
        // which drops the attribute; line type 2 gives "solid".
        return (i >= 0 && i < names.length) ? names[i] : null;
    }

    protected static String fontStyle(Object bits)
    {
        if (!(bits instanceof Number)) return null;
        int b = ((Number)bits).intValue();
        // Bits 1, 2 and 4 mean bold, italic and underline, joined by '|': 5 gives "bold|underline"
        // and 0 gives "plain".
        String s = ((b & 1) != 0 ? "|bold" : "") + ((b & 2) != 0 ? "|italic" : "") + ((b & 4) != 0 ? "|underline" : "");
        return s.length() == 0 ? "plain" : s.substring(1);
    }

    protected String image(Object o)
    {
        if (!(o instanceof ExtIcon)) return null;
        String id = (String)_images.get(o);
        if (id == null) {
            // Ids number images from 1 in order of first use and add a fresh ObjectId. The same
            // ExtIcon object keeps its id, so it is written once.
            id = "img" + (_vImages.size() + 1) + "-" + new nlk.base.ObjectId();
            _images.put(o, id);
            _vImages.add(o);
        }
        return id;
    }

    /** The attributes of concept-style/linking-phrase-style (and node appearances): the inverse of CXLImporter.getNodeStyleSheet. */
    protected void nodeStyleAttrs(Vector a, StyleSheet ss, String p)
    {
        add(a, "font-name", text(str(local(ss, p + "text.font.name"))));
        add(a, "font-size", local(ss, p + "text.font.size"));
        add(a, "font-style", fontStyle(local(ss, p + "text.font.style")));
        add(a, "font-color", color(local(ss, p + "text.color")));
        add(a, "font-leading", local(ss, p + "text.font.leading"));
        add(a, "blank-line-height", local(ss, p + "text.blank.line.height"));
        Object in = local(ss, p + "insets");
        // Only the top inset is written, as text-margin.
        if (in instanceof Insets) add(a, "text-margin", Integer.valueOf(((Insets)in).top));
        Object h = local(ss, p + "text.horizontal_alignment"), v = local(ss, p + "text.vertical_alignment");
        if (h != null || v != null) {
            // Horizontal codes 2 and 3 mean left and right, and vertical codes 4 and 5 mean top
            // and bottom; any other code counts as centred.
            String hs = pick(h, new String[] {"", "", "left", "right"}), vs = pick(v, new String[] {"", "", "", "", "top", "bottom"});
            hs = hs == null ? "" : hs;
            vs = vs == null ? "" : vs;
            // Both centred gives center, and one side alone gives that side. Both sides give
            // vertical then horizontal: horizontal 2 with vertical 5 gives "bottom-left".
            add(a, "text-alignment", hs.length() + vs.length() == 0 ? "center" : vs.length() == 0 ? hs : hs.length() == 0 ? vs : vs + "-" + hs);
        }
        add(a, "background-color", color(local(ss, p + "background.color")));
        add(a, "background-image", image(local(ss, p + "background.bitmap")));
        add(a, "background-image-style", pick(local(ss, p + "background.bitmap.draw_mode"), new String[] {null, "not-drawn", "tiled", "scaled", "cropped", "full"}));
        add(a, "background-image-layout", pick(local(ss, p + "background.bitmap.layout"), new String[] {null, "center", "left", "right", "top", "bottom"}));
        add(a, "border-color", color(local(ss, p + "line.color")));
        add(a, "border-style", pick(local(ss, p + "line.type"), new String[] {null, "none", "solid", "dotted", "dashed", "dash-dot", "dash-dot-dot"}));
        add(a, "border-thickness", local(ss, p + "line.thickness"));
        add(a, "border-shape", pick(local(ss, p + "border.shape"), new String[] {null, "rectangle", "rounded-rectangle", "oval"}));
        add(a, "border-shape-rrarc", local(ss, p + "border.shape.rrarc"));
        Object has = local(ss, p + "border.has.shadow");
        String sc = color(local(ss, p + "border.shadow.color"));
        // An explicit no-shadow writes none. An explicit shadow writes its color, or
        // stylesheet-shadow-color when there is none. With the flag unset, a color is written as
        // if-stylesheet-has-shadow:r,g,b,a.
        if (Boolean.FALSE.equals(has)) add(a, "shadow-color", "none");
        else if (Boolean.TRUE.equals(has)) add(a, "shadow-color", sc == null ? "stylesheet-shadow-color" : sc);
        else if (sc != null) add(a, "shadow-color", "if-stylesheet-has-shadow:" + sc);
        add(a, "min-width", local(ss, p + "width"));
        add(a, "min-height", local(ss, p + "height"));
        add(a, "max-width", local(ss, p + "text.max.width"));
        add(a, "group-child-spacing", local(ss, p + "group.child_space"));
        add(a, "group-parent-spacing", local(ss, p + "group.parent_space"));
    }

    protected void connectionStyleAttrs(Vector a, StyleSheet ss)
    {
        String p = GraphicalConnection.getEntityStyleType() + ".";
        add(a, "color", color(local(ss, p + "line.color")));
        add(a, "style", pick(local(ss, p + "line.type"), new String[] {null, "none", "solid", "dotted", "dashed", "dash-dot", "dash-dot-dot"}));
        add(a, "thickness", local(ss, p + "line.thickness"));
        add(a, "type", pick(local(ss, p + "line.style"), new String[] {null, "straight", "bezier-3pt", "bezier-4pt", "vector", "spline"}));
        // Only direction codes 1, 4, 5 and 6 have names; any other code writes no arrowhead.
        add(a, "arrowhead", pick(local(ss, p + "direction"), new String[] {null, "yes", null, null, "no", "if-to-concept", "if-to-concept-and-slopes-up"}));
    }

    protected void resourceStyleAttrs(Vector a, StyleSheet ss)
    {
        String p = GraphicalResourceLink.getEntityStyleType() + ".";
        add(a, "font-name", text(str(local(ss, p + "text.font.name"))));
        add(a, "font-size", local(ss, p + "text.font.size"));
        add(a, "font-style", fontStyle(local(ss, p + "text.font.style")));
        add(a, "font-color", color(local(ss, p + "text.color")));
        add(a, "background-color", color(local(ss, p + "background.color")));
    }

    protected void mapStyleAttrs(Vector a, StyleSheet ss)
    {
        String p = GraphicalConceptMap.getEntityStyleType() + ".";
        add(a, "background-color", color(local(ss, p + "background.color")));
        add(a, "background-image", image(local(ss, p + "background.bitmap")));
        add(a, "image-style", pick(local(ss, p + "background.bitmap.draw_mode"), new String[] {null, "not-drawn", "tiled", "scaled", "cropped", "full"}));
        Object x1 = local(ss, p + "background.bitmap.x1"), y1 = local(ss, p + "background.bitmap.y1");
        Object x2 = local(ss, p + "background.bitmap.x2"), y2 = local(ss, p + "background.bitmap.y2");
        // The bottom-right corner is written only together with a top-left one, and each corner
        // needs both coordinates.
        if (x1 != null && y1 != null) {
            add(a, "image-top-left", x1 + "," + y1);
            if (x2 != null && y2 != null) add(a, "image-bottom-right", x2 + "," + y2);
        }
        add(a, "width", local(ss, p + "width"));
        add(a, "height", local(ss, p + "height"));
    }

    // ---- extra properties and images

    protected static final String[] OWN_KEYS = {"_weight", "_weightIsChangable", "_rulesVector"};

    /** A value as CXL carries it: text as it is, other values in java.beans XML. */
    protected String propertyValue(Object v)
    {
        // Strings go as they are, base64-marked when needed; any other value goes as the XML that
        // java.beans.XMLEncoder writes for it, as one text value.
        if (v instanceof String) return text((String)v);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder enc = new XMLEncoder(bos);
        enc.writeObject(v);
        enc.close();
        return text(new String(bos.toByteArray(), StandardCharsets.UTF_8));
    }

    protected boolean encodePropertyList(String id, Hashtable props, Hashtable more)
    {
        Vector keys = new Vector(5);
        Hashtable all = new Hashtable();
        if (props != null) all.putAll(props);
        // Entries of more override those of props on equal keys.
        if (more != null) all.putAll(more);
        for (Enumeration e = all.keys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            // OWN_KEYS are left out because encodeNode writes them already.
            if (!java.util.Arrays.asList(OWN_KEYS).contains(k)) keys.add(k);
        }
        // Nothing is written for an entity without extra keys or without an id.
        if (keys.isEmpty() || id == null) return false;
        // Keys are sorted so the output does not depend on hash table order.
        java.util.Collections.sort(keys);
        open("properties-list", new String[] {"id", id}, false);
        for (int i = 0; i < keys.size(); i++) {
            String k = (String)keys.elementAt(i);
            open("property", new String[] {"key", text(k), "value", propertyValue(all.get(k))}, true);
        }
        close("properties-list");
        return true;
    }

    protected void encodeExtraProperties(ConceptMap cm, GraphicalConceptMap gcm, ResourceInfo ri, Vector nodes, Vector links)
    {
        // The map's properties go under its resource id. With no ResourceInfo that id is null, and
        // they are skipped.
        String rid = (ri == null) ? null : str(ri.getResourceId());
        // Lists nodes, then connections, then the resource links that have appearances.
        Vector entities = new Vector(nodes);
        for (Enumeration e = cm.getConnectionRefs(); e.hasMoreElements();) entities.add(e.nextElement());
        for (int i = 0; i < links.size(); i++) entities.add(((GraphicalEntity)links.elementAt(i)).getEntityRef());
        open("extra-properties-list", new String[0], false);
        encodePropertyList(rid, cm.getProperties(), null);
        for (int i = 0; i < entities.size(); i++) {
            Entity e = (Entity)entities.elementAt(i);
            encodePropertyList(str(e.getId()), e.getProperties(), null);
        }
        close("extra-properties-list");
        open("extra-graphical-properties-list", new String[0], false);
        Hashtable groups = new Hashtable();
        int n = 0;
        for (Enumeration e = gcm.getStyleSheetGroups(); e.hasMoreElements();) {
            StyleSheetGroup ssg = (StyleSheetGroup)e.nextElement();
            // Each group becomes one property, StyleSheetGroup_1, _2 and so on. Its value is the
            // group's name, or "group" when it has none, followed by its sheet ids, all joined by
            // colons, e.g. "Group A:_Default_:id2".
            StringBuilder b = new StringBuilder(ssg.getName() == null ? "group" : ssg.getName());
            for (Enumeration e2 = ssg.getStyleSheets(); e2.hasMoreElements();) b.append(':').append(sheetId((StyleSheet)e2.nextElement()));
            groups.put("StyleSheetGroup_" + (++n), b.toString());
        }
        // The group properties are merged into the map's graphical properties.
        encodePropertyList(rid, gcm.getProperties(), groups);
        for (int i = 0; i < entities.size(); i++) {
            Entity e = (Entity)entities.elementAt(i);
            GraphicalEntity ge = rep(e, gcm);
            // Graphical properties are written only for entities with a representation in this
            // map.
            if (ge != null) encodePropertyList(str(e.getId()), ge.getProperties(), null);
        }
        close("extra-graphical-properties-list");
    }

    /**
     * The image elements; the bytes go last, as CXLImporter moves them into the element. With
     * file names given, each element names its file instead.
     */
    protected void encodeImages(Vector fileNames)
    {
        // No image-list element is written when no image was met.
        if (_vImages.isEmpty()) return;
        open("image-list", new String[0], false);
        for (int i = 0; i < _vImages.size(); i++) {
            ExtIcon ei = (ExtIcon)_vImages.elementAt(i);
            // fileNames, when given, is in _vImages order, so element i names file i.
            String bytes = (fileNames == null) ? ei.getBase64() : (String)fileNames.elementAt(i);
            open("image", new String[] {"id", (String)_images.get(ei), "bytes", bytes}, true);
        }
        close("image-list");
    }
}
