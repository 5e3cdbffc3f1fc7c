package beldetia.marvin.util.text;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads colours from text.
 */
public class ColorParser {

    /**
     * Parses a colour given as "#RRGGBB", "#AARRGGBB" or by a colour name of
     * <code>java.awt.Color</code>, such as "red".
     *
     * @param s the colour text
     * @return the colour
     * @throws IllegalArgumentException the text is no colour
     */
    public static Color parseColor(String s) throws IllegalArgumentException {
        if (s.startsWith("#") && (s.length() == 7 || s.length() == 9)) {
            try {
                // Parsed as a long because "#FF000000" exceeds int. The cast keeps all 32 bits, so
                // the alpha byte survives.
                long argb = Long.parseLong(s.substring(1), 16);
                // With seven characters the alpha bits are ignored and the colour is opaque.
                return (s.length() == 7) ? new Color((int)argb) : new Color((int)argb, true);
            } catch (NumberFormatException ex) {
                // not a hexadecimal number: reported below
            }
        } else {
            try {
                // getField is case-sensitive and finds only public fields. The test skips fields
                // that are not colours.
                Field f = Color.class.getField(s);
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class) {
                    return (Color)f.get(null);
                }
            } catch (NoSuchFieldException ex) {
                // no such colour name: reported below
            } catch (IllegalAccessException ex) {
                // not reached: the fields of Color are public
            }
        }
        throw new IllegalArgumentException("Invalid color \"" + s + "\"");
    }
}
