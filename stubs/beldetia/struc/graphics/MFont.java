/*
 * Stand-in for the chemistry toolkit's font (outside code that this build cannot have): a font
 * given as "name-style-size", such as "Serif-bold-12".
 */
package beldetia.struc.graphics;

import java.awt.Font;

public class MFont {
    private String spec;

    public MFont(String spec) {
        this.spec = spec;
    }

    public Font getAWTFont() {
        return Font.decode(spec);
    }
}
