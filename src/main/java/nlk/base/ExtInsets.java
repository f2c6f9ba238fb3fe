/*
 * Insets read from and written as comma text. toString always writes four numbers, so a one-number
 * form comes back as four equal numbers.
 */
package nlk.base;

import java.awt.Insets;

/**
 * Insets with a text form: one number for all four sides, or "top,left,bottom,right".
 */
public class ExtInsets extends Insets
{
    public ExtInsets(int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
    }

    public ExtInsets(String str)
    {
        super(0, 0, 0, 0);
        String[] parts = str.split(",");
        if (parts.length >= 4) {
            top = Integer.parseInt(parts[0].trim());
            left = Integer.parseInt(parts[1].trim());
            bottom = Integer.parseInt(parts[2].trim());
            right = Integer.parseInt(parts[3].trim());
        } else {
            // With fewer than four parts, only the first number is used, for every side: "3,5"
            // gives 3 on each side.
            top = left = bottom = right = Integer.parseInt(parts[0].trim());
        }
    }

    public String toString()
    {
        return top + "," + left + "," + bottom + "," + right;
    }
}
