package nlk.base;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What drawing and measuring a map needs: the graphics to draw on, the scale and translation,
 * the style sheet of the map, the selections (selection name to Vector of graphical entities)
 * and the entity under the mouse.
 */
public class DrawingContext
{
    public Graphics2D graphics = null;
    public double dScaleFactor = 1.0;
    public double dTransX = 0.0;
    public double dTransY = 0.0;
    public StyleSheet styleSheet = null;
    /**
     * Null means nothing is selected, and isSelected then returns false.
     */
    public Hashtable htSelected = null;
    public GraphicalEntity geRolloverFocus = null;
    public ImageObserver imgObserver = null;
    /** The visible part of the map, in map coordinates. */
    public Rectangle rViewArea = new Rectangle();
    /** Images drawn before they were fully loaded. */
    public Vector vUnfinishedImages = new Vector(2);

    /** Text is measured the same way whatever the graphics. */
    protected static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    protected static StyleSheet _builtInStyles = null;

    /** The style sheet holding the default value of every style. */
    public static synchronized StyleSheet getBuiltInStyles()
    {
        // Built once on first use and shared. Because the method is synchronized, two threads
        // cannot both build it.
        if (_builtInStyles == null) {
            StyleSheet ss = new StyleSheet();
            ss.setName("Default");
            GraphicalConceptMap.addDefaultStyles(ss);
            GraphicalConcept.addDefaultStyles(ss);
            GraphicalLinkingPhrase.addDefaultStyles(ss);
            GraphicalConnection.addDefaultStyles(ss);
            GraphicalResourceGroup.addDefaultStyles(ss);
            GraphicalResourceLink.addDefaultStyles(ss);
            _builtInStyles = ss;
        }
        return _builtInStyles;
    }

    /** The name of the selection that holds ge, or null. */
    public static String findSelectionName(Hashtable htSelections, GraphicalEntity ge)
    {
        if (htSelections == null || ge == null) return null;
        for (Enumeration e = htSelections.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            Object sel = htSelections.get(name);
            // Only Vector-valued selections are searched. When ge is in several selections, the
            // first name in hashtable order wins.
            if (sel instanceof Vector && ((Vector)sel).contains(ge)) return (String)name;
        }
        return null;
    }

    public boolean isSelected(GraphicalEntity ge)
    {
        return findSelectionName(htSelected, ge) != null;
    }

    /**
     * The style value of key: from ss (and its parents), else from this context's style
     * sheet, else the built-in default; null when none has it.
     */
    public Object get(String key, StyleSheet ss)
    {
        Object val = (ss == null) ? null : ss.get(key);
        if (val == null && styleSheet != null) val = styleSheet.get(key);
        if (val == null) val = getBuiltInStyles().get(key);
        return val;
    }

    public FontRenderContext getFontRenderContext()
    {
        return FRC;
    }

    /** Draws an image; one not yet loaded is remembered in vUnfinishedImages. */
    public void drawImage(Image img, int x, int y, int w, int h)
    {
        // Without graphics, for example when only measuring, nothing is drawn or recorded.
        if (img == null || graphics == null) return;
        // drawImage returns false while the image is still loading. Each such image is listed once
        // so it can be drawn again later.
        if (!graphics.drawImage(img, x, y, w, h, imgObserver) && !vUnfinishedImages.contains(img))
            vUnfinishedImages.add(img);
    }
}
