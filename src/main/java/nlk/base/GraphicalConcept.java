/*
 * Shows a Concept as a graphical node whose styles are looked up under the prefix
 * "nlk.base.graphicalconcept.". getStyleType returns the same string as the static
 * getEntityStyleType, so lookups on an instance match the keys addDefaultStyles writes.
 * getConceptRef casts the node's entity to Concept.
 */
package nlk.base;

public class GraphicalConcept extends GraphicalNode
{
    public GraphicalConcept(Concept c)
    {
        super(c);
    }

    public static String getEntityStyleType()
    {
        return "nlk.base.graphicalconcept";
    }

    public String getStyleType()
    {
        return getEntityStyleType();
    }

    public Concept getConceptRef()
    {
        return (Concept)_entity;
    }

    /** Puts the default concept styles into ss: a rounded box, light blue, black text. */
    public static void addDefaultStyles(StyleSheet ss)
    {
        // Every key is the style type plus a dot plus the style name, e.g.
        // "nlk.base.graphicalconcept.insets"; DrawingContext.getBuiltInStyles calls this once when
        // it builds the default sheet.
        String p = getEntityStyleType() + ".";
        ss.put(p + "text.font.name", "SansSerif");
        ss.put(p + "text.font.size", Integer.valueOf(12));
        ss.put(p + "text.font.style", Integer.valueOf(0));
        ss.put(p + "text.color", new ExtColor(0, 0, 0));
        ss.put(p + "text.horizontal_alignment", Integer.valueOf(1));
        ss.put(p + "text.vertical_alignment", Integer.valueOf(1));
        ss.put(p + "text.max.width", Float.valueOf(-1f));
        ss.put(p + "insets", new ExtInsets(4, 6, 4, 6));
        ss.put(p + "background.color", new ExtColor(237, 244, 246));
        ss.put(p + "line.color", new ExtColor(0, 0, 0));
        ss.put(p + "line.thickness", Integer.valueOf(1));
        ss.put(p + "line.type", Integer.valueOf(2));
        ss.put(p + "border.shape", Integer.valueOf(2));
        ss.put(p + "border.shape.rrarc", Float.valueOf(15f));
        ss.put(p + "border.has.shadow", Boolean.FALSE);
        ss.put(p + "border.shadow.color", new ExtColor(192, 192, 192));
        ss.put(p + "group.child_space", Integer.valueOf(5));
        ss.put(p + "group.parent_space", Integer.valueOf(5));
    }
}
