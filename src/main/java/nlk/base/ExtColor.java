/*
 * A java.awt.Color with a transparency flag that survives its comma text form. The string
 * constructor takes its RGB values from parse and sets the flag only when a fourth part is 0;
 * toString writes 0 or 255 in that place.
 */
package nlk.base;

import java.awt.Color;

/**
 * A colour that may be marked transparent (drawn as nothing). Its text form is "r,g,b,a" with
 * a = 0 for transparent; "#rrggbb" is read too.
 */
public class ExtColor extends Color
{
    protected boolean _bTransparent = false;

    public ExtColor(int r, int g, int b)
    {
        super(r, g, b);
    }

    public ExtColor(String str)
    {
        super(parse(str));
        String[] parts = str.split(",");
        if (parts.length >= 4 && Integer.parseInt(parts[3].trim()) == 0) _bTransparent = true;
    }

    protected static int parse(String str)
    {
        str = str.trim();
        // The hex form has no alpha part, so a colour read from it is never transparent.
        if (str.startsWith("#")) return Integer.parseInt(str.substring(1), 16);
        String[] parts = str.split(",");
        int r = Integer.parseInt(parts[0].trim());
        int g = Integer.parseInt(parts[1].trim());
        int b = Integer.parseInt(parts[2].trim());
        // Packs the parts as 0xRRGGBB for Color(int): "10,20,30" gives (10<<16)|(20<<8)|30 =
        // 660510.
        return (r << 16) | (g << 8) | b;
    }

    public boolean isTransparent()
    {
        return _bTransparent;
    }

    public void setTransparent(boolean b)
    {
        _bTransparent = b;
    }

    public boolean equals(Object o)
    {
        // A plain Color with the same RGB compares equal; between two ExtColors the transparency
        // flags must match as well.
        return super.equals(o) && (!(o instanceof ExtColor) || ((ExtColor)o)._bTransparent == _bTransparent);
    }

    public String toString()
    {
        return getRed() + "," + getGreen() + "," + getBlue() + "," + (_bTransparent ? 0 : 255);
    }
}
