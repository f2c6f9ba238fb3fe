/*
 * Ties a resource link to the group icon it is listed under: its bounds are that icon's bounds,
 * and a point never selects it directly. Its default styles set how the entry's text looks. The
 * group reference survives copy and paste as an id saved under "group" and looked up again in
 * resolveRefIds.
 */
package nlk.base;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A resource link as shown in a map: an entry of its group's list (the group's icon is what
 * the map draws); its styles set how the entry's text looks.
 */
public class GraphicalResourceLink extends GraphicalEntity
{
    /**
     * The group whose icon stands for this link; null until set.
     */
    protected GraphicalResourceGroup _grg = null;

    public GraphicalResourceLink(ResourceLink rl)
    {
        super(rl);
    }

    public static String getEntityStyleType()
    {
        return "nlk.base.graphicalresourcelink";
    }

    public String getStyleType()
    {
        return getEntityStyleType();
    }

    public static void addDefaultStyles(StyleSheet ss)
    {
        String p = getEntityStyleType() + ".";
        ss.put(p + "text.font.name", "SansSerif");
        ss.put(p + "text.font.size", Integer.valueOf(12));
        ss.put(p + "text.font.style", Integer.valueOf(0));
        ss.put(p + "text.color", new ExtColor(0, 0, 0));
        ss.put(p + "background.color", new ExtColor(255, 255, 255));
    }

    public ResourceLink getResourceLinkRef()
    {
        return (ResourceLink)_entity;
    }

    public MIMEType getMIMETypeRef()
    {
        return getResourceLinkRef().getMIMETypeRef();
    }

    public GraphicalResourceGroup getGraphicalResourceGroupRef()
    {
        return _grg;
    }

    public void setGraphicalResourceGroupRef(GraphicalResourceGroup grg)
    {
        _grg = grg;
    }

    /** The bounds of its group's icon. */
    public Rectangle getBounds(DrawingContext dc)
    {
        // A link with no group has an empty rectangle.
        return _grg == null ? new Rectangle() : _grg.getBounds(dc);
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        return false;
    }

    public GraphicalResourceLink copyForGUICutCopyPaste(Object o)
    {
        return (GraphicalResourceLink)super.copyForGUICutCopyPaste(o);
    }

    protected void saveRefIds(GraphicalEntity copy)
    {
        GraphicalResourceLink c = (GraphicalResourceLink)copy;
        // The copy holds the group's id instead of the reference until resolveRefIds looks it up.
        if (_grg != null) c._htRefIds.put("group", _grg.getId());
        c._grg = null;
    }

    protected void resolveRefIds(Hashtable ht, Vector vBad)
    {
        _grg = (GraphicalResourceGroup)Entity.resolve(_htRefIds.get("group"), ht, vBad, this);
    }

    protected void addRefs(java.util.LinkedHashMap m)
    {
        super.addRefs(m);
        // Listed under "ref.group" next to whatever GraphicalEntity.addRefs adds.
        if (_grg != null) m.put("ref.group", _grg);
    }
}
