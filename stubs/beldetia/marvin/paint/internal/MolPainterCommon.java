/*
 * Stand-in for the renderer's shared settings (the molecule renderer is not rebuilt here): it
 * keeps every setting that the image export makes. MolPainter reads the ones it draws with.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;

public class MolPainterCommon {
    int dispopts = 0;
    int dispQuality = 0;
    Font baseFont = null;
    boolean atomNumbersVisible = false;
    double bondSpacing = 0.18;
    Color[] atomSetColors = new Color[64];
    Color[] bondSetColors = new Color[64];
    Color[] extraLabelSetColors = new Color[64];
    double wireThickness, stickThickness, ballRadius;
    String downWedge;
    boolean atomMappingVisible, lonePairsVisible, lonePairsAutoCalc, grinvVisible;
    boolean errorVisible, valenceErrorVisible, absLabelVisible;
    Color transparentModeColor;
    CallbackIface imageCreator;

    /**
     * Replaces the display option bits of the mask with those of value.
     */
    public void setDispopts(int value, int mask) {
        dispopts = (dispopts & ~mask) | (value & mask);
    }

    public void setDispQuality(int quality) {
        dispQuality = quality;
    }

    public void setBaseFont(Font font) {
        baseFont = font;
    }

    public void setAtomNumbersVisible(boolean b) {
        atomNumbersVisible = b;
    }

    public void setBondSpacing(double spacing) {
        bondSpacing = spacing;
    }

    public void setAtomSetColor(int set, Color c) {
        atomSetColors[set] = c;
    }

    public void setBondSetColor(int set, Color c) {
        bondSetColors[set] = c;
    }

    public void setExtraLabelSetColors(int set, Color c) {
        extraLabelSetColors[set] = c;
    }

    public void setWireThickness(double d) {
        wireThickness = d;
    }

    public void setStickThickness(double d) {
        stickThickness = d;
    }

    public void setBallRadius(double d) {
        ballRadius = d;
    }

    public void setDownWedge(String style) {
        downWedge = style;
    }

    public void setAtomMappingVisible(boolean b) {
        atomMappingVisible = b;
    }

    public void setLonePairsVisible(boolean b) {
        lonePairsVisible = b;
    }

    public void setLonePairsAutoCalc(boolean b) {
        lonePairsAutoCalc = b;
    }

    public void setGrinvVisible(boolean b) {
        grinvVisible = b;
    }

    public void setErrorVisible(boolean b) {
        errorVisible = b;
    }

    public void setValenceErrorVisible(boolean b) {
        valenceErrorVisible = b;
    }

    public void setAbsLabelVisible(boolean b) {
        absLabelVisible = b;
    }

    public void setTransparentMode(Color c, CallbackIface creator) {
        transparentModeColor = c;
        imageCreator = creator;
    }

    /**
     * The renderer fills the document's unset set colours here; this stand-in colours atoms from
     * its own palette, so the document needs nothing.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color background) {
    }
}
