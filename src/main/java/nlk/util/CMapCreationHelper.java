/*
 * Builds an in-memory concept map one element at a time: createCmap makes the map and its
 * graphical map, and the add methods then attach nodes, connections, resource groups and links to
 * it. Each add method creates the model object and its graphical counterpart and fills both from
 * the arguments and the two extra property tables. It registers the graphical one with the
 * graphical map and only then links the model object into the map, node or group. A
 * DuplicateElementXcp during that step makes the method return null. Nodes must exist before the
 * connections and groups that refer to them, and a group must exist before its links.
 */
package nlk.util;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;

/**
 * Builds concept maps entity by entity (as a map is read): each add makes the entity, its
 * graphical representation, and puts both into the map.
 */
public class CMapCreationHelper
{
    /**
     * This is a shared static MIME type built from the parts "x-cmap" and "x-storable".
     */
    public static MIMEType CmapMIMEType = new MIMEType("x-cmap", "x-storable");

    /**
     * The field stays null until setDefaultStyleSheet is called, and it is static, so one value
     * serves every map created afterwards.
     */
    protected static StyleSheet _defaultStyleSheet = null;

    /** The style sheet new maps without one of their own start from. */
    public static void setDefaultStyleSheet(StyleSheet ss)
    {
        _defaultStyleSheet = ss;
    }

    public static StyleSheet getDefaultStyleSheet()
    {
        // With no default set, the built-in styles of DrawingContext are used, so the result is
        // never taken from a null field.
        return _defaultStyleSheet != null ? _defaultStyleSheet : DrawingContext.getBuiltInStyles();
    }

    /**
     * A new map (and its graphical map) with the given resource info, header, footer, canvas
     * size (-1: grows to fit) and style sheets; without a default style sheet it gets a copy of
     * the default one. The extra values go to the map and to the graphical map.
     */
    public static GraphicalConceptMap createCmap(ResourceInfo ri, Object unused, String header, String footer,
                                                 int width, int height, StyleSheet defaultSS,
                                                 StyleSheet latestChangesSS, StyleSheet defaultNamedSS,
                                                 Hashtable htExtra, Hashtable htExtraG)
    {
        // The model map gets the resource info, header and footer; the graphical map wraps it and
        // holds the styles and canvas size.
        ConceptMap cm = new ConceptMap();
        cm.setResourceInfoRef(ri);
        cm.setHeaderText(header);
        cm.setFooterText(footer);
        // Extra model properties go into the map's own table; a null table adds nothing.
        if (htExtra != null) cm.getProperties().putAll(htExtra);
        GraphicalConceptMap gcm = new GraphicalConceptMap(cm);
        if (defaultSS == null) {
            // Without a sheet of its own, the map gets the result of mergeWithParent on the
            // default, named "_Default_", rather than the shared default object itself.
            defaultSS = getDefaultStyleSheet().mergeWithParent();
            defaultSS.setName("_Default_");
        }
        gcm.setStyleSheet(defaultSS);
        // The latest-changes sheet and the named default sheet are set as given, null included.
        gcm.setLatestChangesStyleSheet(latestChangesSS);
        gcm.setDefaultNamedStyleSheet(defaultNamedSS);
        // Negative sizes are clamped: -1 becomes 0, while 800 stays 800.
        gcm.setCanvasWidth(Math.max(width, 0));
        gcm.setCanvasHeight(Math.max(height, 0));
        // Graphical extras go to the graphical map's table, kept apart from the model map's
        // properties.
        if (htExtraG != null) gcm.getProperties().putAll(htExtraG);
        return gcm;
    }

    public static GraphicalNode addConcept(GraphicalConceptMap gcm, ObjectId id, Object unused1, String label,
                                           Object unused2, String shortComment, String longComment,
                                           Object unused3, String uri, boolean bEditLocked, Integer groupType,
                                           Integer groupOrder, Boolean groupConnected, Vector localStyles,
                                           StyleSheet ss, int x, int y, int width, int height, Object unused4,
                                           boolean bExpanded, Hashtable htExtra, Hashtable htExtraG)
    {
        // A null id gets a fresh ObjectId, so callers that have no stored id can still add the
        // concept.
        Concept c = new Concept(id == null ? new ObjectId() : id, label);
        GraphicalConcept gc = new GraphicalConcept(c);
        // When addNode reports a duplicate, null is returned and the concept never enters the
        // map's concept list.
        if (!addNode(gcm, c, gc, shortComment, longComment, uri, bEditLocked, groupType, groupOrder, groupConnected,
                     localStyles, ss, x, y, width, height, bExpanded, htExtra, htExtraG)) return null;
        // The concept is listed in the model map only after its graphical form was registered.
        gcm.getConceptMapRef().addConceptRef(c);
        return gc;
    }

    public static GraphicalNode addLinkingPhrase(GraphicalConceptMap gcm, ObjectId id, Object unused1, String label,
                                                 Object unused2, String shortComment, String longComment,
                                                 Object unused3, String uri, boolean bEditLocked, Integer groupType,
                                                 Integer groupOrder, Boolean groupConnected, Vector localStyles,
                                                 StyleSheet ss, int x, int y, int width, int height, Object unused4,
                                                 boolean bExpanded, Hashtable htExtra, Hashtable htExtraG)
    {
        // This builds the node the same way as addConcept, but as a LinkingPhrase with its
        // graphical form.
        LinkingPhrase lp = new LinkingPhrase(id == null ? new ObjectId() : id, label);
        GraphicalLinkingPhrase glp = new GraphicalLinkingPhrase(lp);
        if (!addNode(gcm, lp, glp, shortComment, longComment, uri, bEditLocked, groupType, groupOrder, groupConnected,
                     localStyles, ss, x, y, width, height, bExpanded, htExtra, htExtraG)) return null;
        // The phrase goes into the map's linking-phrase list only after registration succeeded.
        gcm.getConceptMapRef().addLinkingPhraseRef(lp);
        return glp;
    }

    /** A width or height above 0 is kept in the node's style sheet (a size set by the user). */
    protected static boolean addNode(GraphicalConceptMap gcm, Node n, GraphicalNode gn, String shortComment,
                                     String longComment, String uri, boolean bEditLocked, Integer groupType,
                                     Integer groupOrder, Boolean groupConnected, Vector localStyles,
                                     StyleSheet ss, int x, int y, int width, int height, boolean bExpanded,
                                     Hashtable htExtra, Hashtable htExtraG)
    {
        // Comments, URI and the three group values are copied as given, so a null group type or
        // order is stored as null.
        n.setShortComment(shortComment);
        n.setLongComment(longComment);
        n.setURI(uri);
        // The lock is only ever switched on here; false leaves the node's own default untouched.
        if (bEditLocked) n.setNodeLocked(true);
        n.setGroupType(groupType);
        n.setGroupOrder(groupOrder);
        n.setGroupConnected(groupConnected);
        // Model extras go to the node and graphical extras to the graphical node.
        if (htExtra != null) n.getProperties().putAll(htExtra);
        // The Vector is copied, so later changes to the caller's list do not reach the node.
        if (localStyles != null) gn.setLocalStyles(new Vector(localStyles));
        // The sheet must be set before the size entries, because they are written into it; a sheet
        // passed in by the caller is therefore changed itself.
        gn.setStyleSheet(styleSheetFor(gcm, ss));
        // The key is the node's style type plus ".width": a width of 120 stores Integer 120 under
        // it, and 0 or less stores nothing.
        if (width > 0) gn.getStyleSheet().put(gn.getStyleType() + ".width", Integer.valueOf(width));
        if (height > 0) gn.getStyleSheet().put(gn.getStyleType() + ".height", Integer.valueOf(height));
        // The position is set as given, with no clamping, unlike the size.
        gn.setX(x);
        gn.setY(y);
        gn.setExpandedStatus(bExpanded);
        if (htExtraG != null) gn.getProperties().putAll(htExtraG);
        try {
            // Registration is the step that can fail: a duplicate in this graphical map turns into
            // a false result.
            n.addGraphicalRepRef(gcm, gn);
        } catch (DuplicateElementXcp e) {
            return false;
        }
        return true;
    }

    /** ss, or a new empty sheet whose parent is the map's. */
    protected static StyleSheet styleSheetFor(GraphicalConceptMap gcm, StyleSheet ss)
    {
        // A given sheet is used as is and may be shared with other elements.
        if (ss != null) return ss;
        // Otherwise each element gets its own empty sheet that inherits every style from the map's
        // sheet.
        ss = new StyleSheet();
        ss.setParent(gcm.getStyleSheet());
        return ss;
    }

    /** Makes child a node within the big node parent. */
    public static void setNodeParent(GraphicalNode child, GraphicalNode parent)
    {
        // Only the model nodes are linked; the graphical nodes serve just to reach them.
        parent.getNodeRef().addNodeToBigNode(child.getNodeRef());
    }

    /**
     * A connection from gn1 to gn2 (in gn1's map), attached at the given connection points
     * (below 0: where the line meets the border) through the control points.
     */
    public static GraphicalConnection addConnection(ObjectId id, Object unused, GraphicalNode gn1, int pos1,
                                                    GraphicalNode gn2, int pos2, StyleSheet ss,
                                                    boolean bBidirectional, Vector ctrlPts, Hashtable htExtra,
                                                    Hashtable htExtraG)
    {
        // The map is taken from gn1, so both nodes are expected to lie in the same graphical map.
        GraphicalConceptMap gcm = gn1.getGraphicalConceptMapRef();
        // The connection runs from gn1's node to gn2's node, and a null id gets a fresh ObjectId.
        Connection c = new Connection(id == null ? new ObjectId() : id, gn1.getNodeRef(), gn2.getNodeRef());
        c.setBidirectional(bBidirectional);
        if (htExtra != null) c.getProperties().putAll(htExtra);
        GraphicalConnection gc = new GraphicalConnection(c);
        gc.setFirstGraphicalNodeRef(gn1);
        gc.setSecondGraphicalNodeRef(gn2);
        // Negative connection points are clamped: -1 becomes 0, while 3 stays 3.
        gc.setFirstNodeConnectionPointPos(Math.max(pos1, 0));
        gc.setSecondNodeConnectionPointPos(Math.max(pos2, 0));
        gc.setStyleSheet(styleSheetFor(gcm, ss));
        if (ctrlPts != null)
            for (int i = 0; i < ctrlPts.size(); i++) gc.addControlPointRef(new ExtPoint((Point)ctrlPts.elementAt(i)));
        if (htExtraG != null) gc.getProperties().putAll(htExtraG);
        try {
            // These three steps share one try block, so a duplicate at any of them returns null
            // and skips adding the connection to the map.
            c.addGraphicalRepRef(gcm, gc);
            gn1.getNodeRef().addOutgoingConnectionRef(c);
            gn2.getNodeRef().addIncomingConnectionRef(c);
        } catch (DuplicateElementXcp e) {
            return null;
        }
        // The connection enters the map's list only after both end nodes refer to it.
        gcm.getConceptMapRef().addConnectionRef(c);
        return gc;
    }

    /**
     * A resource group under gn, with the icon name of its kind ("rg:" and a MIME type or
     * major type); a transient one is not saved with the map.
     */
    public static GraphicalResourceGroup addResourceGroup(GraphicalNode gn, ObjectId id, Object unused1,
                                                          String iconName, Object unused2, Object unused3,
                                                          Hashtable htExtra, Hashtable htExtraG, boolean bTransient)
    {
        // The group belongs to the graphical map of its node gn.
        GraphicalConceptMap gcm = gn.getGraphicalConceptMapRef();
        ResourceGroup rg = new ResourceGroup(id == null ? new ObjectId() : id);
        if (htExtra != null) rg.getProperties().putAll(htExtra);
        GraphicalResourceGroup grg = new GraphicalResourceGroup(rg, gn);
        grg.setIconName(iconName);
        // The prefix is stripped to give the MIME type: "rg:text/html" yields "text/html". If the
        // MIMEType constructor rejects the rest, the group keeps its icon name and gets no MIME
        // type.
        if (iconName != null && iconName.startsWith("rg:")) {
            try {
                grg.setMIMETypeRef(new MIMEType(iconName.substring(3)));
            } catch (InvalidParameterXcp e) {
            }
        }
        if (htExtraG != null) grg.getProperties().putAll(htExtraG);
        try {
            rg.addGraphicalRepRef(gcm, grg);
            // bTransient selects the node's transient list instead of its normal one.
            if (bTransient) gn.getNodeRef().addTransientResourceGroupRef(rg);
            else gn.getNodeRef().addResourceGroupRef(rg);
        } catch (DuplicateElementXcp e) {
            return null;
        }
        return grg;
    }

    /** A link in the group grg to a stored resource (rr) or a URL. */
    public static GraphicalResourceLink addResourceLink(GraphicalResourceGroup grg, ObjectId id, Object unused,
                                                        ResourceReference rr, String label, String description,
                                                        String resourceName, String resourceURL, MIMEType mimeType,
                                                        ObjectId focus, StyleSheet ss, Hashtable htExtra,
                                                        Hashtable htExtraG, boolean bTransient)
    {
        // The link belongs to the graphical map of its group.
        GraphicalConceptMap gcm = grg.getGraphicalConceptMapRef();
        // The model link is built by newLink, which setNodeShortCut shares; only links made here
        // get a URL.
        ResourceLink rl = newLink(id, rr, label, description, resourceName, mimeType, focus, htExtra);
        rl.setResourceURL(resourceURL);
        GraphicalResourceLink grl = new GraphicalResourceLink(rl);
        grl.setGraphicalResourceGroupRef(grg);
        // As for nodes, a null sheet is replaced by an empty one inheriting the map's sheet.
        grl.setStyleSheet(styleSheetFor(gcm, ss));
        if (htExtraG != null) grl.getProperties().putAll(htExtraG);
        try {
            // On a duplicate, null is returned before the group is touched.
            rl.addGraphicalRepRef(gcm, grl);
        } catch (DuplicateElementXcp e) {
            return null;
        }
        // bTransient picks the group's transient link list instead of the normal one.
        if (bTransient) grg.getResourceGroupRef().addTransientResourceLinkRef(rl);
        else grg.getResourceGroupRef().addResourceLinkRef(rl);
        return grl;
    }

    protected static ResourceLink newLink(ObjectId id, ResourceReference rr, String label, String description,
                                          String resourceName, MIMEType mimeType, ObjectId focus, Hashtable htExtra)
    {
        // A null id gets a fresh ObjectId; all other values, null included, are set as given.
        ResourceLink rl = new ResourceLink(id == null ? new ObjectId() : id);
        rl.setResourceReferenceRef(rr);
        rl.setLabel(label);
        rl.setDescription(description);
        rl.setResourceName(resourceName);
        rl.setMIMETypeRef(mimeType);
        rl.setFocusId(focus);
        if (htExtra != null) rl.getProperties().putAll(htExtra);
        return rl;
    }

    /** Makes gn's node itself a link to a resource (a shortcut). */
    public static void setNodeShortCut(GraphicalNode gn, ObjectId id, ResourceReference rr, String label,
                                       String description, String resourceName, MIMEType mimeType, ObjectId focus,
                                       Hashtable htExtra)
    {
        // The shortcut link is built by newLink but is never registered with a graphical map and
        // gets no URL.
        gn.getNodeRef().setShortcutRef(newLink(id, rr, label, description, resourceName, mimeType, focus, htExtra));
    }
}
