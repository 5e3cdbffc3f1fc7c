/*
 * Turns a molecule into an off-screen image, or paints it onto a supplied Graphics, according to a
 * text option string. open resets every setting and lets the inherited open handle the string;
 * options found there are parsed by parseOption into the fields, and open then fills in any
 * missing width or height. convert and the callback entry point both pass the molecule through
 * preconvert, then initPainter, which sets up a MolPainter from the fields and returns the screen
 * size. convert then creates the image through the CreateImage module and paints into it. Because
 * initPainter can change backgroundRgb, it must run before makeImage.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * <b>Exporter for off-screen images.</b><p>
 * Parameters:
 *  w : image width
 *  h : image height
 *  scale : drawing scale
 *  
 *  atsiz : atom size (default 0.4)
 *  bondw : bond width (default 0.18)
 *  #RRGGBB, #AARRGGBB : background color
 *  H_... : hydrogen display mode
 *  chiral_... : chirality support
 *  setcolors, noantialias
 */
public class ImageExport extends MolExportModule
    implements DispOptConstants, CallbackIface {

    /**
     * Used for both width and height when open finds neither of them and no scale.
     */
    private final int DEFAULT_SIZE = 200;

    protected Color backgroundColor;

    /**
     * ARGB value given to CreateImage as the fill colour; its alpha byte decides in initPainter
     * whether a separate translucent background is set up.
     */
    private int backgroundRgb;

    /**
     * Null when the background is opaque, otherwise the background colour with its alpha kept.
     */
    private Color imageBackground;
    
    /**
     * The w option writes b, the h option writes a and the scale option writes c; a negative value
     * means not given.
     */
    private MolImageSize imageSize;

    /**
     * Here and in the next mode fields, -1 means not given, and initPainter then picks a default
     * bit pattern.
     */
    private int hydrogenMode;

    private int labelMode;

    private boolean setColors;

    private int colorMode;

    private double atomSize;

    private double bondWidth;

    private boolean antialias;

    private int chiralityMode;

    //============ inherited from MolExportModule =============

    /*
     * @return null
     * @exception IllegalArgumentException
     */
    public Object open(String params) throws IllegalArgumentException {
        // Every setting is reset here, so each call to open starts from defaults and keeps nothing
        // from an earlier option string.
        imageSize = new MolImageSize(-1, -1, -1.0);
        backgroundRgb = Color.WHITE.getRGB();
        backgroundColor = null;
        imageBackground = null;
        hydrogenMode = -1;
        labelMode = -1;
        setColors = false;
        colorMode = -1;
        atomSize = 0.4;
        bondWidth = 0.18;
        antialias = true;
        chiralityMode = 0;

        super.open(params);

        // Fills in missing sizes: w300 alone gives 300x300, and h150 alone gives 150x150. With no
        // w, h or scale the image is 200x200. With only a scale, both stay -1 and initPainter
        // takes the size from the molecule bounds.
        MolImageSize is = imageSize;

        if (is.b < 0 && is.a >= 0)
            is.b = is.a;
        if (is.a < 0 && is.b >= 0)
            is.a = is.b;
        if (is.b < 0 && is.c < 0.0) {
            is.a = DEFAULT_SIZE;
            is.b = DEFAULT_SIZE;
        }
        return null;
    }

    /*
     * @param options The option string
     * @param pos Start position of the current option inside 'options'
     * @returns The position after the parsed option, or 'pos' if it was not recognized
     * @exception IllegalArgumentException If the parameter is invalid
     */
    protected int parseOption(String options, int pos)
        throws IllegalArgumentException {
        int i = pos;

        // The token runs up to the next space, comma, newline, carriage return or tab, or to the
        // end of the string.
        while (i < options.length() && " ,\n\r\t".indexOf(options.charAt(i))
                < 0)
            i++;

        String token = options.substring(pos, i);
        int p = -1;

        // An H_ token whose suffix is not found returns pos right away, so it never reaches the
        // later checks or the inherited parser.
        if (token.startsWith("H_")) {
            if ((p = findArrayIndex(token.substring(2), M)) >= 0) {
                hydrogenMode = p;
                return pos + token.length();
            }
            return pos;
        }

        if ((p = findArrayIndex(token, an)) >= 0) {
            labelMode = p;
            return pos + token.length();
        }

        if ((p = findArrayIndex(token, X)) >= 0) {
            colorMode = p;
            return pos + token.length();
        }

        // Only the nine characters of setcolors are consumed, even when the token is longer.
        if (token.startsWith("setcolors")) {
            setColors = true;
            return pos + "setcolors".length();
        }

        int n = -1;
        String s;

        if (token.startsWith("chiral_")) {
            n = -1;
            s = token.substring("chiral_".length());
            // An unknown chirality name is an error, not an unrecognised option.
            for (int j = 0; j < ab.length; j++) {
                if (ab[j].equals(s)) {
                    n = j;
                    break;
                }
            }
            if (n < 0)
                throw new IllegalArgumentException(
                        "Bad chirality support value \"" + s + "\"");
            chiralityMode = n;
            return pos + token.length();
        }

        // The scale, atsiz and bondw branches all accept only a positive number after the prefix;
        // anything else, including a number that fails to parse, raises the same error.
        if (token.startsWith("scale")) {
            try {
                double scale = Double.valueOf(token.substring("scale".length()))
                        .doubleValue();
                if (scale > 0) {
                    imageSize.c = scale;
                    return pos + token.length();
                }
            }
            catch (NumberFormatException ex) {
            }
            throw new IllegalArgumentException(
                    "Bad scale parameter \"" + token.substring("scale".length())
                            + "\"");
        }
        if (token.startsWith("atsiz")) {
            try {
                double size = Double.valueOf(token.substring("atsiz".length()))
                        .doubleValue();
                if (size > 0) {
                    atomSize = size;
                    return pos + token.length();
                }
            }
            catch (NumberFormatException ex) {
            }
            throw new IllegalArgumentException(
                    "Bad atom size (atsiz) parameter \""
                            + token.substring("atsiz".length()) + "\"");
        }

        if (token.startsWith("bondw")) {
            try {
                double width = Double.valueOf(token.substring("bondw".length()))
                        .doubleValue();
                if (width > 0) {
                    bondWidth = width;
                    return pos + token.length();
                }
            }
            catch (NumberFormatException ex) {
            }
            throw new IllegalArgumentException(
                    "Bad bond width (bondw) parameter \""
                            + token.substring("bondw".length()) + "\"");
        }
        if (token.equals("noantialias")) {
            antialias = false;
            return pos + token.length();
        }

        // Tokens not recognised above are offered to the inherited parser first; the single-letter
        // forms below are tried only if it consumed nothing.
        if ((i = super.parseOption(options, pos)) != pos)
            return i;

        char ch = options.charAt(pos);
        long val;

        // The w, h and # forms read only their digit run, so w300,h200 is parsed as two options.
        // Any other leading character leaves pos unchanged, which marks the option as not
        // recognised.
        if (ch == 'w') {
            i = findEndInt(options, pos + 1);
            token = options.substring(pos + 1, i);
            if ((val = readLong(options, pos + 1, i, 10, "Image width (w)"))
                    < 0) {
                throw new IllegalArgumentException("Negative image width (w)");
            }
            imageSize.b = (int) val;
            pos = i;
        } else if (ch == 'h') {
            i = findEndInt(options, pos + 1);
            if ((val = readLong(options, pos + 1, i, 10, "Image height (h)"))
                    < 0) {
                throw new IllegalArgumentException("Negative image height (h)");
            }
            imageSize.a = (int) val;
            pos = i;
        } else if (ch == '#') {
            i = findEndHex(options, pos + 1);
            val = readLong(options, pos + 1, i, 16, "Color");
            // n counts the hex digits. For #FF0000, n is 6 and the result is 0xFFFF0000 (opaque
            // red). For #80FF0000, n is 8 and the alpha byte is 0x80.
            n = i - pos - 1;
            if (val < 0 || val > 0xffffffffL || (n != 6 && n != 8)) {
                throw new IllegalArgumentException("Invalid color specification \""
                        + options.substring(pos, i) + "\"");
            }
            backgroundRgb = (int) (val & 0xffffffffL);
            // six hex digits mean an opaque color
            if (n == 6)
                backgroundRgb |= 0xff000000;
            backgroundColor = new Color(backgroundRgb);
            pos = i;
        }
        return pos;
    }

    /**
     * Returns the index of the first non-digit at or after pos, or the string length if there is
     * none; an empty digit run returns pos itself.
     */
    protected static int findEndInt(String s, int pos) {
        for (int i = pos; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9')
                return i;
        }
        return s.length();
    }

    /**
     * Works like findEndInt but also accepts the hex letters a-f in either case.
     */
    protected static int findEndHex(String s, int pos) {
        for (int i = pos; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f') && (ch < 'A' || ch > 'F'))
                return i;
        }
        return s.length();
    }

    /**
     * An empty range (end <= start) is reported as a missing argument, and text that cannot be
     * parsed in the given base is reported as a bad one. Both raise IllegalArgumentException
     * prefixed with name.
     */
    protected static long readLong(String s, int start, int end, int base, String name)
        throws IllegalArgumentException {
        String ex = "";
        if (end > start)
            try {
                return Long.parseLong(s.substring(start, end), base);
            }
            catch (NumberFormatException x) {
                ex = " argument \"" + s.substring(start, end) + "\" is not a decimal integer";
            }
        else
            ex = " argument is missing";
        throw new IllegalArgumentException(name+ex);
    }

    /**
     * Exact, case-sensitive match; returns the first matching index, or -1.
     */
    protected static int findArrayIndex(String s, String[] a) {
        for (int i = 0; i < a.length; i++)
            if (a[i].equals(s))
                return i;
        return -1;
    }

    /**
     * Returns the format unchanged.
     */
    public String modifyFormat(String format) {
        return format;
    }

    /**
     * Not supported by this module; always returns null.
     */
    public byte[] doExportImage(Object out, ProgressObserver po)
    throws MolExportException {
        return null;
    };

    /**
     * Creates an off-screen image of the given dimension
     * using the CreateImage module.
     */
    protected Object makeImage(Dimension dim) throws MolExportException {
        // The version string is checked by its prefix only.
        String jv = System.getProperty("java.version");

        if (jv.startsWith("1.0") || jv.startsWith("1.1"))
            throw new MolExportException("Off-screen image creation is "
                    + "impossible in Java 1.0 and 1.1");

        CallbackIface ci = (CallbackIface) MarvinModule.load("CreateImage", null);

        if (ci == null)
            throw new MolExportException("Cannot load CreateImage module");
        // CreateImage receives the screen size and the current ARGB fill; whatever its callback
        // returns is used as the image and is later cast to Image in paint.
        Object[] args = new Object[] { dim, new Integer(backgroundRgb) };
        return ci.callback(null, args);
    }

    /**
     * Converts one molecule into one image.
     */
    public Object convert(Molecule mol) throws MolExportException {
        // The order matters: initPainter sets backgroundRgb before makeImage reads it, and
        // painting needs both the set-up painter and the image.
        mol = preconvert(mol);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        Object img = makeImage(initPainter(mp, mol));
        paint(mol, mp, img);
        return img;
    }

    //===== implements CallbackIface =======

    /*
     * @return the image size for "getImageSize", otherwise null
     *         ("drawMolecule" paints the molecule to the given Graphics)
     */
    public Object callback(String op, Object data) {
        // Every getImageSize or draw... request calls open with the option string in d[1], so the
        // module's settings are replaced by that string. Only drawMolecule paints, using the
        // Graphics in d[2]; any other draw... operation sets up the painter and returns null.
        if (op.equals("getImageSize") || op.startsWith("draw")) {
            Object[] d = (Object[]) data;
            Molecule mol = (Molecule) d[0];

            open((String) d[1]);
            mol = preconvert(mol);

            MolPainter mp = new MolPainter(new MolPainterCommon());
            Dimension dim = initPainter(mp, mol);

            if (op.equals("getImageSize"))
                return new MolImageSize(dim.width, dim.height, mp.getScale());
            if (op.equals("drawMolecule"))
                mp.paintMolecule((Graphics) d[2], mol);
        }
        return null;
    }

    //========= local utility methods ============

    /**
     * Prepares the molecule for painting: contracts S-groups and cleans
     * molecules with less than two dimensions, working on a copy if needed.
     */
    protected Molecule preconvert(Molecule mol) {
        // Copy-on-write: the molecule is cloned only when the inherited step handed back the
        // caller's own object, so contracting or cleaning never changes the input. The clone is
        // the document's main molecule when a document exists, otherwise a plain molecule clone.
        // Both branches cast the result to MoleculeGraph without checking.
        Molecule paintedMol = super.preconvert(mol, false);
        if (paintedMol.getSgroupCount() != 0) {
            if (paintedMol == mol)
                paintedMol = (mol instanceof MoleculeGraph) &&
                        ((MoleculeGraph) mol).getDocument() != null ?
                        ((MoleculeGraph) mol).getDocument().cloneMainMolecule() :
                        mol.cloneMolecule();
            ((MoleculeGraph) paintedMol).setGUIContracted(true);
        }
        // Molecules with fewer than two dimensions get 2D coordinates from clean before they are
        // painted.
        if (((MoleculeGraph) paintedMol).getDim() < 2) {
            if (paintedMol == mol)
                paintedMol = (mol instanceof MoleculeGraph) &&
                        ((MoleculeGraph) mol).getDocument() != null ?
                        ((MoleculeGraph) mol).getDocument().cloneMainMolecule() :
                        mol.cloneMolecule();
            ((MoleculeGraph) paintedMol).clean(2, null);
        }
        return paintedMol;
    }

    /** 
     * Paints the molecule, or its document if it has one, to the output.
     */
    protected void paint(Molecule mol, MolPainter mp, Object out) {
        // The output is either a Graphics to draw on directly or an Image whose Graphics is taken
        // here.
        Graphics grf = (out instanceof Graphics) ? (Graphics) out :
                ((Image) out).getGraphics();

        MDocument doc = ((MoleculeGraph) mol).getDocument();

        // When the molecule belongs to a document, the whole document is painted instead of the
        // molecule alone.
        if (doc != null)
            mp.paintDocument(grf, doc, null);
        else
            mp.paintMolecule(grf, mol);
        // Only a Graphics made here from the image is released here.
        if (!(out instanceof Graphics))
            grf.dispose();
    }

    /**
     * Sets up the painter from the parsed options and returns the screen size.
     */
    protected final Dimension initPainter(MolPainter mp, Molecule mol) {
        MolPainterCommon mpc = mp.getCommon();

        // With no # option, 3D molecules get a black background and all others white, and
        // backgroundRgb is updated to match so the image fill and the painter agree.
        Color color = backgroundColor != null ? backgroundColor :
                ((MoleculeGraph) mol).getDim() == 3 ? Color.black : Color.white;
        if (backgroundColor == null)
            backgroundRgb = color.getRGB();

        mpc.a(color);

        // An opaque background needs no separate image background; otherwise the background
        // colour with its alpha is kept.
        imageBackground = (backgroundRgb & 0xff000000) == 0xff000000 ? null : new Color(backgroundRgb, true);
        if (imageBackground != null) {
            CallbackIface ci = (CallbackIface) MarvinModule.load("CreateImage", null);
            mpc.a(imageBackground, ci);
        }

        boolean v3D = ((MoleculeGraph) mol).getDim() == 3;

        // The defaults and the parsed modes are packed into one integer. For example, with nothing
        // given for a 2D molecule: 2 | 0x40 | 0 << 17 | 0 << 14 | 0x400 = 0x442.
        int modeValue = 0;
        
        if (hydrogenMode < 0) 
            modeValue |= 2;
        else
            modeValue |= hydrogenMode;
        if (labelMode < 0) 
            modeValue |= 0x40;
        else
            modeValue |= labelMode << 6;
        if (setColors) 
            modeValue |= 0x100;
        // With no colour mode given, 3D molecules use 3 in this field and all others 0.
        if (colorMode < 0) 
            modeValue |= (v3D ? 3 : 0) << 17;
        else
            modeValue |= colorMode << 17;

        modeValue |= chiralityMode << 14;
        modeValue |= 0x400;
        mpc.a(modeValue, 967875);
        mpc.d(bondWidth);
        mpc.b(antialias ? 1 : 0);
        mp.setAtomSize(atomSize);
        mp.setCentralized(true);
        // The painter's bounds are set from the molecule before the scale is chosen, because both
        // maxScale and getBounds read them.
        mp.setBoundsFor(mol, false);
        
        Dimension scd = new Dimension(imageSize.b, imageSize.a);

        // With no scale option, the largest scale that fits the requested size is used; otherwise
        // the given scale is fixed.
        if (imageSize.c < 0.0) 
            mp.setScale(mp.maxScale(scd));
        else
            mp.setScale(imageSize.c);

        // A negative width is only left after open when a scale was given without w or h, and the
        // screen then takes the size of the painter's bounds at that scale.
        if (imageSize.b < 0) {
            Rectangle bounds = mp.getBounds();
            mp.setScreen(scd = new Dimension(bounds.width, bounds.height));
        } else
            mp.setScreen(scd);
        return scd;
    }

}
