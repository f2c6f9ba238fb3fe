/*
 * Draws a two-concept map into a 400 by 400 image and checks single pixels and counts of pixels at
 * positions taken from the bounds the model computes. Style sheets carry settings by key, and the
 * red sheet used by Alpha falls back to the default sheet as its parent. Alpha sits at (100,100),
 * Beta at (100,300), and a blue connection runs between them.
 */
package nlk.base;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import nlk.util.CMapCreationHelper;

import org.junit.Test;

public class DrawingTest
{
    /**
     * Builds a sheet holding one setting.
     */
    static StyleSheet sheet(String key, Object val)
    {
        StyleSheet ss = new StyleSheet();
        ss.put(key, val);
        return ss;
    }

    @Test
    public void drawnMapShowsTextBoxesLinesAndArrowheadWhereTheModelPutsThem()
    {
        StyleSheet def = sheet("nlk.base.graphicalconceptmap.background.color", new ExtColor(250, 250, 250));
        def.put("nlk.base.graphicalconcept.border.shape", Integer.valueOf(1));
        GraphicalConceptMap gcm = CMapCreationHelper.createCmap(null, null, "Head", null, 400, 400, def, null, null, null, null);
        StyleSheet red = sheet("nlk.base.graphicalconcept.background.color", new ExtColor(255, 0, 0));
        red.setParent(def);
        GraphicalNode a = CMapCreationHelper.addConcept(gcm, null, null, "Alpha", null, null, null, null, null, false,
                                                        null, null, null, null, red, 100, 100, -1, -1, null, false, null, null);
        GraphicalNode b = CMapCreationHelper.addConcept(gcm, null, null, "Beta", null, null, null, null, null, false,
                                                        null, null, null, null, null, 100, 300, -1, -1, null, false, null, null);
        StyleSheet blue = sheet("nlk.base.graphicalconnection.line.color", new ExtColor(0, 0, 255));
        blue.put("nlk.base.graphicalconnection.line.thickness", Integer.valueOf(3));
        blue.put("nlk.base.graphicalconnection.direction", Integer.valueOf(1));
        CMapCreationHelper.addConnection(null, null, a, 0, b, 0, blue, false, new Vector(), null, null);

        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        DrawingContext dc = new DrawingContext();
        dc.graphics = (Graphics2D)img.getGraphics();
        // Layout must be computed before drawing and before getBounds, because the bounds come
        // from this step.
        gcm.computeGraphicalData(dc);
        gcm.drawEntity(dc);

        // (300,200) lies right of both nodes and of the line at x 100, so only background shows
        // there.
        assertEquals(new Color(250, 250, 250).getRGB(), img.getRGB(300, 200));
        Rectangle ra = a.getBounds(dc);
        assertTrue(ra.contains(100, 100) && ra.width > 30);
        // Two pixels inside the box's left edge, at the node's centre height.
        assertEquals(Color.red.getRGB(), img.getRGB(ra.x + 2, 100));            // the box, in its colour
        // The inset keeps the border out of the count, so dark pixels come from the label text.
        assertTrue(countDark(img, new Rectangle(ra.x + 4, ra.y + 2, ra.width - 8, ra.height - 4)) > 10); // its text
        Rectangle rb = b.getBounds(dc);
        // (100,200) is halfway between the nodes on the vertical line.
        assertEquals(Color.blue.getRGB(), img.getRGB(100, 200));                // the line between them
        // x 96 is 4 px left of the line's centre, outside a 3-pixel line, and 10 px above Beta's
        // top.
        assertEquals(Color.blue.getRGB(), img.getRGB(96, rb.y - 10));           // the arrowhead, wider than the line
        // Covers x 90 to 109 from 20 to 6 px above Alpha's top, where the connection must leave no
        // mark.
        assertEquals(0, countBlue(img, new Rectangle(90, ra.y - 20, 20, 15)));   // nothing above the first node
        assertTrue(countDark(img, new Rectangle(150, 3, 100, 20)) > 10);         // the header
    }

    /**
     * A pixel counts as dark when all three channels are below 100, which takes in anti-aliased
     * text as well as pure black.
     */
    static int countDark(BufferedImage img, Rectangle r)
    {
        int n = 0;
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++) {
                Color c = new Color(img.getRGB(x, y));
                if (c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100) n++;
            }
        return n;
    }

    static int countBlue(BufferedImage img, Rectangle r)
    {
        int n = 0;
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++) if (img.getRGB(x, y) == Color.blue.getRGB()) n++;
        return n;
    }
}
