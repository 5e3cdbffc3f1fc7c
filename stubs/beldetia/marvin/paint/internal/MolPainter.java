/*
 * Stand-in for the molecule renderer (the renderer is not rebuilt here): a plain 2D drawing of
 * bonds as lines (double and triple bonds offset), atom symbols, atom numbers and the document's
 * arrows, at a scale and centred on the screen.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public class MolPainter {
    /** Room around the atoms, in molecule units, for the labels. */
    private static final double MARGIN = 1.0;

    private MolPainterCommon common;
    private Color background = Color.white;
    private boolean transparent = false;
    private double atomSize = 0.4;
    private boolean centralized = false;
    private double minX, minY, maxX, maxY;
    private double scale = 1;
    private double offX = 0, offY = 0;

    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public void setTransparent(boolean b) {
        transparent = b;
    }

    public void setAtomSize(double size) {
        atomSize = size;
    }

    public void setCentralized(boolean b) {
        centralized = b;
    }

    /**
     * Computes the bounds of the molecule's atoms and its document's arrows, with a margin.
     */
    public void setBoundsFor(Molecule mol, boolean b1, boolean b2) {
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            include(mol.getAtom(i).getX(), mol.getAtom(i).getY());
        }
        MDocument doc = mol.getDocument();
        for (int i = 0; doc != null && i < doc.getObjectCount(); ++i) {
            if (doc.getObject(i) instanceof MRArrow) {
                double[] p = ((MRArrow)doc.getObject(i)).getPoints();
                include(p[0], p[1]);
                include(p[2], p[3]);
            }
        }
        if (minX > maxX) { // nothing to draw
            minX = minY = maxX = maxY = 0;
        }
        minX -= MARGIN;
        minY -= MARGIN;
        maxX += MARGIN;
        maxY += MARGIN;
    }

    private void include(double x, double y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /**
     * @return the largest scale at which the molecule fits into the size
     */
    public double maxScale(Dimension d) {
        return Math.min(d.width / (maxX - minX), d.height / (maxY - minY));
    }

    public void setScale(double s) {
        scale = s;
    }

    public double getScale() {
        return scale;
    }

    /**
     * @return the bounds of the molecule in pixels at the scale
     */
    public Rectangle getBounds() {
        return new Rectangle(0, 0, (int)Math.ceil((maxX - minX) * scale),
                (int)Math.ceil((maxY - minY) * scale));
    }

    /**
     * Sets the size of the drawing area; the molecule is centred in it when centralized.
     */
    public void setScreen(Dimension d) {
        offX = centralized ? (d.width - (maxX - minX) * scale) / 2 : 0;
        offY = centralized ? (d.height - (maxY - minY) * scale) / 2 : 0;
    }

    private double px(double x) {
        return offX + (x - minX) * scale;
    }

    private double py(double y) {
        return offY + (maxY - y) * scale;
    }

    public void paintDocument(Graphics2D g, MDocument doc, Object selection) {
        paintMolecule(g, doc.getMainMoleculeGraph());
        g.setColor(foreground());
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            if (doc.getObject(i) instanceof MRArrow) {
                double[] p = ((MRArrow)doc.getObject(i)).getPoints();
                int x1 = (int)px(p[0]), y1 = (int)py(p[1]), x2 = (int)px(p[2]), y2 = (int)py(p[3]);
                g.drawLine(x1, y1, x2, y2);
                double a = Math.atan2(y2 - y1, x2 - x1);
                double head = 0.3 * scale;
                g.drawLine(x2, y2, (int)(x2 - head * Math.cos(a - 0.5)), (int)(y2 - head * Math.sin(a - 0.5)));
                g.drawLine(x2, y2, (int)(x2 - head * Math.cos(a + 0.5)), (int)(y2 - head * Math.sin(a + 0.5)));
            }
        }
    }

    public void paintMolecule(Graphics2D g, Molecule mol) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (common.dispQuality > 0)
                ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setStroke(new BasicStroke((float)Math.max(1, scale / 20)));
        double spacing = common.bondSpacing * scale;
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            double x1 = px(b.getAtom1().getX()), y1 = py(b.getAtom1().getY());
            double x2 = px(b.getAtom2().getX()), y2 = py(b.getAtom2().getY());
            double len = Math.max(1e-9, Math.hypot(x2 - x1, y2 - y1));
            double nx = -(y2 - y1) / len, ny = (x2 - x1) / len;
            g.setColor(foreground());
            for (int k = 0; k < b.getOrder(); ++k) {
                // the lines of a multiple bond lie side by side around the atoms' axis
                double o = (k - (b.getOrder() - 1) / 2.0) * spacing;
                g.drawLine((int)(x1 + nx * o), (int)(y1 + ny * o), (int)(x2 + nx * o), (int)(y2 + ny * o));
            }
        }
        Font base = (common.baseFont != null) ? common.baseFont : new Font("SansSerif", Font.PLAIN, 12);
        g.setFont(base.deriveFont((float)Math.max(6, atomSize * scale)));
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            int x = (int)px(a.getX()), y = (int)py(a.getY());
            if (isLabelVisible(mol, a)) {
                String s = a.getSymbol();
                int w = fm.stringWidth(s), h = fm.getAscent();
                if (!transparent) {
                    g.setColor(background);
                    g.fillRect(x - w / 2 - 1, y - h / 2 - 1, w + 2, h + 2);
                }
                g.setColor(atomColor(a));
                g.drawString(s, x - w / 2, y + h / 2 - 1);
            }
            if (common.atomNumbersVisible) {
                g.setColor(foreground());
                g.drawString(String.valueOf(i + 1), x + fm.getAscent() / 2, y - fm.getAscent() / 2);
            }
        }
    }

    /**
     * Symbols are shown when the 0x400 display option bit is set. Carbons follow the carbon
     * visibility bits (28, 29): on shows all, off only those without bonds, inChain also the
     * chain ends.
     */
    private boolean isLabelVisible(Molecule mol, MolAtom a) {
        if ((common.dispopts & 0x400) == 0) {
            return false;
        }
        if (!a.getSymbol().equals("C")) {
            return true;
        }
        int bonds = 0;
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            if (b.getAtom1() == a || b.getAtom2() == a) {
                ++bonds;
            }
        }
        switch ((common.dispopts >> 28) & 3) {
        case 0:
            return true;
        case 2:
            return bonds <= 1;
        default:
            return bonds == 0;
        }
    }

    private Color foreground() {
        Color bg = background;
        return (bg.getRed() + bg.getGreen() + bg.getBlue() < 384) ? Color.white : Color.black;
    }

    /**
     * Colours an atom by its set when custom set colours are on (bit 0x100), else by the colour
     * scheme (bits 6, 7): cpk colours some elements, the others are drawn in the foreground.
     */
    private Color atomColor(MolAtom a) {
        if ((common.dispopts & 0x100) != 0 && common.atomSetColors[a.getSetSeq()] != null) {
            return common.atomSetColors[a.getSetSeq()];
        }
        if (((common.dispopts >> 6) & 3) == 1) {
            String[] symbols = {"O", "N", "S", "P", "F", "Cl", "Br", "I"};
            Color[] colors = {Color.red, Color.blue, new Color(0xc8c800), Color.orange,
                    new Color(0x00b000), new Color(0x00b000), new Color(0xa52a2a), new Color(0x940094)};
            for (int i = 0; i < symbols.length; ++i) {
                if (symbols[i].equals(a.getSymbol())) {
                    return colors[i];
                }
            }
        }
        return foreground();
    }
}
