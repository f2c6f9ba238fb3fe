/*
 * Gives linking phrases their own style type, so a style sheet can style them apart from other
 * nodes, and fills in that type's defaults; layout and drawing are the ones GraphicalNode gives.
 */
package nlk.base;

public class GraphicalLinkingPhrase extends GraphicalNode
{
    public GraphicalLinkingPhrase(LinkingPhrase lp)
    {
        super(lp);
    }

    public static String getEntityStyleType()
    {
        return "nlk.base.graphicallinkingphrase";
    }

    public String getStyleType()
    {
        return getEntityStyleType();
    }

    public LinkingPhrase getLinkingPhraseRef()
    {
        return (LinkingPhrase)_entity;
    }

    /** Puts the default linking-phrase styles into ss: text without box or background. */
    public static void addDefaultStyles(StyleSheet ss)
    {
        // Every key is the style type, a dot and the property, as in
        // "nlk.base.graphicallinkingphrase.text.color".
        String p = getEntityStyleType() + ".";
        ss.put(p + "text.font.name", "SansSerif");
        ss.put(p + "text.font.size", Integer.valueOf(12));
        ss.put(p + "text.font.style", Integer.valueOf(0));
        ss.put(p + "text.color", new ExtColor(0, 0, 0));
        ss.put(p + "text.horizontal_alignment", Integer.valueOf(1));
        ss.put(p + "text.vertical_alignment", Integer.valueOf(1));
        // -1 turns wrapping off, since GraphicalNode.layoutText wraps only at a positive
        // text.max.width.
        ss.put(p + "text.max.width", Float.valueOf(-1f));
        ss.put(p + "insets", new ExtInsets(2, 2, 2, 2));
        ExtColor bg = new ExtColor(255, 255, 255);
        bg.setTransparent(true);
        ss.put(p + "background.color", bg);
        ss.put(p + "line.color", new ExtColor(0, 0, 0));
        ss.put(p + "line.thickness", Integer.valueOf(1));
        // Line type 1 makes GraphicalNode.drawEntity skip the outline, and border shape 1 is the
        // plain rectangle in getShape.
        ss.put(p + "line.type", Integer.valueOf(1));
        ss.put(p + "border.shape", Integer.valueOf(1));
        ss.put(p + "border.shape.rrarc", Float.valueOf(15f));
        ss.put(p + "border.has.shadow", Boolean.FALSE);
        ss.put(p + "border.shadow.color", new ExtColor(192, 192, 192));
        ss.put(p + "group.child_space", Integer.valueOf(5));
        ss.put(p + "group.parent_space", Integer.valueOf(5));
    }
}
