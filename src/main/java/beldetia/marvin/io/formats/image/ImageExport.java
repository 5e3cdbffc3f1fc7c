/*
 * Renders a molecule, or the document holding it, into an image or onto a caller's graphics
 * context with the internal MolPainter. open resets every rendering setting to its default and
 * hands the option string to the superclass open; parseOption reads one option at a time, storing
 * sizes, colors and already-shifted display option bits in fields, and returns the index after
 * what it consumed, or its start index when it recognizes nothing. convert chains preconvert
 * (which works on copies where it changes geometry), initPainter (which turns the fields into
 * painter settings and returns the pixel size), makeImage and paint. initPainter can rewrite
 * backgroundArgb, so it must run before makeImage reads that value.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MRArrow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * <code>MolExportModule</code> implementation that renders molecules
 * into images.
 * The appearance of the image (size, scale, background color, display
 * options) is set up by the option string passed to the
 * {@link #open(String,MPropertyContainer) open(String,MPropertyContainer)} method.
 *
 * @see beldetia.marvin.paint.internal.MolPainter
 * @see beldetia.marvin.paint.DispOptConsts
 */

public class ImageExport extends MolExportModule implements ImageExportIface,ImageExportParamConstants,DispOptConsts{

    /**
     * Predefined generic size of the image: 200
     */
    protected final int DEFAULT_SIZE = 200;

    /**
     * Explicit background from a "#" option; null means none was given and initPainter chooses one
     * from the molecule's dimension.
     */
    protected Color backgroundColor;
    /**
     * Packed ARGB background passed to the image factory; -1 is 0xffffffff, opaque white, and
     * initPainter may overwrite it.
     */
    private int backgroundArgb;
    private Color transparentModeColor;
    private boolean transparentBackground;
    /**
     * Negative width, height or scale mean the option was not given.
     */
    private MolImageSize imageSize;
    /**
     * Upper limit on the painting scale; 0 or any negative value means no limit.
     */
    private double maxScale = 0;
    /**
     * For this and the next three int settings, -1 asks initPainter for its default; any other
     * value is already shifted into its display option bit position.
     */
    private int implicitHydrogenLevel;
    private int colorScheme;

    private boolean customSetColors;

    private int renderingStyle;
    private double atomSize;
    private double bondWidth;
    private double wireThickness;
    private double stickThickness;
    private double ballRadius;

    private boolean antialias;
    private boolean mdlDownWedge;
    private boolean atomMappingVisible;
    private boolean atomNumbersVisible;
    private boolean atomSymbolsVisible;
    private boolean lonePairsVisible;
    private boolean ezStereoVisible;
    private int chiralityMode;
    private int anyBondStyle;
    /**
     * Arrays of 64 colors indexed by set number; a null entry leaves that set untouched.
     */
    private Color[] atomSetColors;
    private Color[] bondSetColors;
    private Color[] extraLabelSetColors;
    private boolean lonePairsAutoCalc;
    private int carbonVisStyle;
    private boolean grinvVisible;
    private boolean bondLengthVisible;
    private boolean valenceErrorVisible;
    private boolean absLabelVisible;
    private MFont baseFont;

    private boolean rGroupsVisible;

    public Object open(String options,MPropertyContainer mpc) throws MolExportException{
        // Every field is reset here because getImageSize, drawMolecule and drawDocument call open
        // again on the same instance, and settings from an earlier option string must not carry
        // over.
        imageSize = new MolImageSize(-1,-1,-1);
        maxScale = 0;
        backgroundArgb = -1;
        backgroundColor = null;
        transparentModeColor = null;
        implicitHydrogenLevel = -1;
        colorScheme = -1;
        customSetColors = false;
        renderingStyle = -1;
        atomSize = 0.4;
        bondWidth = 0.18;
        wireThickness = 0.064;
        stickThickness = 0.1;
        ballRadius = 0.5;
        transparentBackground = false;
        antialias = true;
        mdlDownWedge = true;
        atomMappingVisible = false;
        atomNumbersVisible = false;
        atomSymbolsVisible = true;
        lonePairsVisible = false;
        ezStereoVisible = false;
        chiralityMode = 0;
        anyBondStyle = 0;
        atomSetColors = null;
        bondSetColors = null;
        extraLabelSetColors = null;
        lonePairsAutoCalc = true;
        carbonVisStyle = 268435456;
        grinvVisible = false;
        bondLengthVisible = false;
        valenceErrorVisible = false;
        absLabelVisible = false;
        baseFont = null;
        rGroupsVisible = true;

        // Runs after the reset so that parsed options override the defaults above.
        super.open(options,mpc);

        MolImageSize is = imageSize;

        // A single given side makes the image square: "w300" alone gives 300x300.
        if(is.width<0 && is.height>=0){
            is.width=is.height;
        }

        if(is.height<0 && is.width>=0){
            is.height=is.width;
        }

        // Width can only still be negative here when neither side was given; with no scale either
        // the image is 200x200, while a scale alone leaves the size to be taken from the painted
        // bounds in initPainter.
        if(is.width<0 && imageSize.scale<0){
            is.height = DEFAULT_SIZE;
            is.width = DEFAULT_SIZE;
        }
        return null;
    }

    /**
     * Recognizes one option starting at from and returns the position after it; returning from
     * unchanged tells the caller the option is unknown.
     */
    protected int parseOption(String options,int from) throws IllegalArgumentException{


        // An option token ends at a comma, space, newline, carriage return or tab, or at the end
        // of the string.
        int next = from;
        while(next<options.length() && ", \n\r\t".indexOf(options.charAt(next))<0){
            ++next;
        }

        String opt = options.substring(from,next);
        int index;
        // An unknown level after "H_" returns from instead of throwing, so the option counts as
        // unrecognized.
        if(opt.startsWith("H_")){
            if((index = findArrayIndex(opt.substring(2),IMPLICITH_LEVELS))>=0){
                implicitHydrogenLevel = index;
                return from+opt.length();
            }
            return from;
        }

        if((index = findArrayIndex(opt,COLOR_SCHEMES))>=0){
            // The scheme index is moved to its bit field: index 2 becomes 2<<6 = 128.
            colorScheme = index<<6;
            return from+opt.length();
        }

        if((index = findArrayIndex(opt,RENDERING_STYLES))>=0){
            renderingStyle = index<<17;
            return from+opt.length();
        }

        // The text after "setcolors:" is split at ':' into pairs of a tag and a color, as in
        // setcolors:a1:C1:b3:C2, where the tag letter picks atom, bond or extra label sets and its
        // digits pick the array slot.
        if(opt.startsWith("setcolors:")){
            customSetColors = true;
            MStringTokenizer st = new MStringTokenizer(opt.substring("setcolors:".length()),':', (char) 0);
            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];
            while(st.hasMoreTokens()){
                String token = st.nextToken();
                if(token.startsWith("a")){
                    // parseSetIndex throws NumberFormatException for non-digits, and a number
                    // outside 0..63 overflows the 64-slot arrays.
                    int paletteIndex = parseSetIndex(token);
                    Color setColor = ColorParser.parseColor(st.nextToken());
                    atomSetColors[paletteIndex] = setColor;
                }else if(token.startsWith("b")){
                    int paletteIndex = parseSetIndex(token);
                    Color setColor = ColorParser.parseColor(st.nextToken());
                    bondSetColors[paletteIndex] = setColor;
                }else if(token.startsWith("l")){
                    int paletteIndex = parseSetIndex(token);
                    Color setColor = ColorParser.parseColor(st.nextToken());
                    extraLabelSetColors[paletteIndex] = setColor;
                }else{
                    throw new IllegalArgumentException("setcolors:"+token+" is neither an atom (a) nor a bond (b) set color definition");
                }
            }
            return from+opt.length();
        }

        // A bare setcolors turns on the custom set color bit without loading any colors.
        if((next=nextOpt(options,from,"setcolors"))>from){
            customSetColors = true;
            return next;
        }
        // The mode must equal an RS_OPTIONS entry exactly; its index is stored as index<<14.
        if(opt.startsWith("chiral_")){
            int temp = -1;
            String mode = opt.substring("chiral_".length());
            for(index=0;index<RS_OPTIONS.length;++index){
                if(RS_OPTIONS[index].equals(mode)){
                    temp = (index << 14);
                    break;
                }
            }
            if(temp<0){
                throw new IllegalArgumentException("Bad chirality support value \""+mode+"\"");
            }
            chiralityMode = temp;
            return from+opt.length();
        }

        // Same exact lookup in ANYBOND_STYLES, stored as index<<21.
        if(opt.startsWith("anybond_")){
            int temp = -1;
            String mode = opt.substring("anybond_".length());
            for(index=0;index<ANYBOND_STYLES.length;++index){
                if(ANYBOND_STYLES[index].equals(mode)){
                    temp = (index << 21);
                    break;
                }
            }
            if(temp<0){
                throw new IllegalArgumentException("Bad any bond style value \""+mode+"\"");

            }
            anyBondStyle = temp;
            return from+opt.length();
        }

        if(opt.startsWith("downwedge_")){
            String mode = opt.substring("downwedge_".length());
            if(mode.equals("mdl")){
                mdlDownWedge = true;
            }else if(mode.equals("daylight")){
                mdlDownWedge = false;
            }else{
                throw new IllegalArgumentException("Bad down wedge style value \""+mode+"\"");
            }
            return from+opt.length();
        }

        if(opt.startsWith("maxscale")){
            try{
                // The number follows the 8-character keyword directly: "maxscale28" gives 28.0.
                maxScale = Double.valueOf(opt.substring(8));
                return from+opt.length();
            }catch(NumberFormatException e){
                throw new IllegalArgumentException("Bad maxscale parameter \""+opt.substring(8)+"\"");
            }
        }

        // "scale20" gives 20.0; a zero, negative or unparsable value leaves sc at -1 and throws.
        if(opt.startsWith("scale")){
            double sc=-1;
            try{
                sc = Double.valueOf(opt.substring(5));
            }catch(NumberFormatException e){
            }
            if(sc>0){
                imageSize.scale = sc;
                return from+opt.length();
            }
            throw new IllegalArgumentException("Bad scale parameter \""+opt.substring(5)+"\"");
        }

        // atsiz and bondw follow the scale pattern: a positive number must follow the 5-character
        // keyword directly.
        if(opt.startsWith("atsiz")){
            double atomDiam = -1;
            try{
                atomDiam = Double.valueOf(opt.substring(5));
            }catch(NumberFormatException e){
            }
            if(atomDiam > 0){
                atomSize = atomDiam;
                return from+opt.length();
            }
            throw new IllegalArgumentException("Bad atom size (atsiz) parameter \""+opt.substring(5)+"\"");
        }
        if(opt.startsWith("bondw")){
            double bondWid = -1;
            try{
                bondWid = Double.valueOf(opt.substring(5));
            }catch(NumberFormatException e){
            }
            if(bondWid > 0){
                bondWidth = bondWid;
                return from+opt.length();
            }
            throw new IllegalArgumentException("Bad bond width (bondw) parameter \""+opt.substring(5)+"\"");
        }

        if(opt.startsWith("wireThickness")){
            int offs = "wireThickness".length();
            double thickness = -1;
            try{
                thickness = Double.valueOf(opt.substring(offs));
            }catch(NumberFormatException e){
            }
            if(thickness > 0){
                wireThickness = thickness;
                return from+opt.length();
            }
            throw new IllegalArgumentException("Bad bond thickness in wireframe mode (wireThickness) parameter \""
                +opt.substring(offs)+"\"");
        }

        if(opt.startsWith("stickThickness")){
            int offs = "stickThickness".length();
            double stickdim = -1;
            try{
                stickdim = Double.valueOf(opt.substring(offs));
            }catch(NumberFormatException e){
            }
            if(stickdim > 0){
                stickThickness = stickdim;
                return from+opt.length();
            }
            throw new IllegalArgumentException("Bad stick diamater for ball "
                +"and stick mode (stickThickness) parameter \""
                +opt.substring(offs)+"\"");
        }

        if(opt.startsWith("ballRadius")){
            int offs = "ballRadius".length();
            double radius = -1;
            try{
                radius = Double.valueOf(opt.substring(offs));
            }catch(NumberFormatException e){
            }
            if(radius > 0){
                ballRadius = radius;
                return from+opt.length();
            }
            throw new IllegalArgumentException("Bad ball radius for ball "
                +"and stick mode (ballRadius) parameter \""
                +opt.substring(offs)+"\"");
        }

        // The flag options below are matched through nextOpt, which returns a position past from
        // only on a match.
        if((next=nextOpt(options,from,"transbg"))>from){
            transparentBackground = true;
            return next;
        }
        if((next=nextOpt(options,from,"noantialias"))>from){
            antialias = false;
            return next;
        }
        if((next=nextOpt(options,from,"amap"))>from){
            atomMappingVisible = true;
            return next;
        }
        if((next=nextOpt(options,from,"noatsym"))>from){
            atomSymbolsVisible = false;
            return next;
        }
        if((next=nextOpt(options,from,"anum"))>from){
            atomNumbersVisible = true;
            return next;
        }
        if((next=nextOpt(options,from,"lpexpl"))>from){
            lonePairsAutoCalc = false;
            return next;
        }
        if((next=nextOpt(options,from,"lp"))>from){
            lonePairsVisible = true;
            return next;
        }
        if((next=nextOpt(options,from,"ez"))>from){
            ezStereoVisible = true;
            return next;
        }

        if((next=nextOpt(options,from,"grinvVisible"))>from){
            grinvVisible = true;
            return next;
        }

        if((next=nextOpt(options,from,"bondLengthVisible"))>from){
            bondLengthVisible = true;
            return next;
        }

        if((next=nextOpt(options,from,"valenceErrorVisible"))>from){
            valenceErrorVisible = true;
            return next;
        }

        if((next=nextOpt(options,from,"absLabelVisible"))>from){
            absLabelVisible = true;
            return next;
        }

        if((next=nextOpt(options,from,"noRGroups"))>from){
            rGroupsVisible = false;
            return next;
        }

        // The font value may contain one space: when the token stops at a space, scanning
        // continues to the next comma, newline, carriage return or tab, so "atomFont:A B-12,"
        // yields "A B-12".
        if(opt.startsWith("atomFont:")){
            next = from+opt.length();
            if(next<options.length() && options.charAt(next)==' '){
                next += 1;
                while(next<options.length() && ",\n\r\t".indexOf(options.charAt(next))<0){
                    ++next;
                }
            }
            // Skips "atomFont:", the keyword plus its colon.
            opt = options.substring(from+"atomFont".length()+1,next);
            // Without a '-' in the value the base font is cleared, leaving the painter's own font.
            if(opt.indexOf("-")>=0){
                baseFont = new MFont(opt);
            }else{
                baseFont = null;
            }
            return next;
        }

        // Exact lookup in CARBON_VIS_STYLES stored as index<<28; the default 268435456 in open
        // equals 1<<28.
        if(opt.startsWith("cv_")){
            int temp = -1;
            String mode = opt.substring("cv_".length());
            for(int i=0;i<CARBON_VIS_STYLES.length;++i){
                if(CARBON_VIS_STYLES[i].equals(mode)){
                    temp = (i<<28);
                    break;
                }
            }
            if(temp<0){
                throw new IllegalArgumentException("Incorrect carbon visibility style value \""+mode+"\"");
            }
            carbonVisStyle = temp;
            return from+opt.length();
        }

        // The superclass options are tried next, and the one-letter w, h and # forms come last so
        // that longer names starting with those letters, such as wireThickness, are consumed
        // first.
        if((next=super.parseOption(options,from))!=from){
            return next;
        }

        char ch0 = options.charAt(from);
        if(ch0=='w'){
            // Width digits run up to the first non-digit: "w300," reads 300 and returns the index
            // of the comma; "w" with no digits makes readLong report a missing argument.
            next = findEndInt(options,from+1);
            long l = readLong(options,from+1,next,10,"Image width (w)");
            if(l < 0){
                throw new IllegalArgumentException("Negative image width (w)");
            }
            imageSize.width = (int)l;
            return next;
        }else if(ch0=='h'){
            next = findEndInt(options,from+1);
            long l = readLong(options,from+1,next,10,"Image height (h)");
            if(l < 0){
                throw new IllegalArgumentException("Negative image height (h)");
            }
            imageSize.height = (int)l;
            return next;
        }else if(ch0=='#'){
            // Exactly six or eight hex digits are accepted: "#ff0000" is RGB, while "#80ff0000" is
            // ARGB with alpha 0x80.
            next = findEndHex(options,from+1);
            long l = readLong(options,from+1,next,16,"Color");
            int len = next-from-1;
            if(l<0 || l>0xffffffffL || (len!=6 && len!=8)){
                throw new IllegalArgumentException("Invalid color specification \""+options.substring(from,next)+"\"");
            }
            backgroundArgb = (int)l;
            if(len==6){
                // six hex digits: no alpha given, make it opaque
                backgroundArgb = backgroundArgb | 0xff000000;
            }
            // The second argument tells Color to honor the alpha byte only when eight digits were
            // given.
            backgroundColor = new Color(backgroundArgb,len!=6);
            return next;
        }
        return from;
    }

    public String modifyFormat(String format){
        return format;
    }


    public byte[] doExportImage(Object image, MProgressMonitor progress) throws MolExportException{
        return null;
    }

    /**
     * Makes an image object at the specified size and with the background
     * color set while parsing the options
     * of the {@link #open(String,MPropertyContainer) open(String,MPropertyContainer)} method.
     * References a <tt>CreateImage</tt> module instance to produce that object.
     *
     * @param size desired size of the image in pixel
     * @return the image object created by the <tt>CreateImage</tt> module
     * @throws beldetia.marvin.io.MolExportException required module NOT found
     */

    protected Object makeImage(Dimension size) throws MolExportException{
        // The image factory is loaded by name on each call; a null result means it could not be
        // loaded.
        CallbackIface cr = (CallbackIface)MarvinModule.load("CreateImage",null);
        if(cr==null){
            throw new MolExportException("Cannot load CreateImage module");
        }
        // The factory gets the pixel size and the background ARGB, which initPainter may have
        // changed from the parsed value.
        return cr.callback(null,new Object[]{size, new Integer(backgroundArgb)});
    }

    public Object convert(Molecule mol) throws MolExportException{
        // Steps must stay in this order: initPainter sets scale and size and finalizes
        // backgroundArgb before makeImage uses both.
        mol = preconvert(mol);

        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension dim = initPainter(painter,mol);
        Object image = makeImage(dim);
        paint(mol,painter,image,dim);
        return image;
    }

    /**
     * Returns information about the dimension of the {@link Image} object
     * produced by {@link ImageExport} module instance
     * when it processes a specified molecule,
     * with specific options.
     *
     * @param mol Molecule object to be rendered
     * @param options specifies parameters in the initialization
     * @return a value object with the image size and the scaling factor to
     *     produce the molecular image within the image frame
     */
    public MolImageSize getImageSize(Molecule mol,String options) throws MolExportException{
        // Computes the size without creating an image; the painter's final scale is reported along
        // with the dimension.
        mol = preconvert(mol);
        open(options);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension dim = initPainter(painter,mol);
        return new MolImageSize(dim.width,dim.height,painter.getScale());
    }

    /**
     * Renders a specified molecule to a <code>Graphics2D</code> object
     * that is passed by the caller.
     *
     * @param g graphics context for the molecular image
     * @param mol the molecule to render
     * @param options specifies parameters in the initialization
     */
    public void drawMolecule(Graphics2D g,Molecule mol,String options) throws MolExportException{
        mol = preconvert(mol);
        open(options);

        MolPainter painter = new MolPainter(new MolPainterCommon());
        initPainter(painter,mol);
        // Painting the attached document rather than the bare molecule also draws document-level
        // objects such as a reaction arrow.
        MDocument doc = mol.getDocument();
        if(doc!=null){
            painter.paintDocument(g,doc,null);
        }else{
            painter.paintMolecule(g,mol);
        }
    }

    public void drawDocument(Graphics2D g,MDocument d,String options) throws MolExportException{
        // The main molecule graph is only used to set up the painter's bounds and scale; the
        // document d itself is painted.
        Molecule mol = preconvert((Molecule)d.getMainMoleculeGraph());
        open(options);

        MolPainter painter = new MolPainter(new MolPainterCommon());
        initPainter(painter,mol);
        painter.paintDocument(g,d,null);
    }

    protected Molecule preconvert(Molecule molecule){
        // When the superclass returns the caller's object, the branches below clone it before
        // changing it, so the caller's molecule keeps its S-group state and coordinates; the
        // reaction branch works on mol as it is.
        Molecule mol = super.preconvert(molecule,false);
        if(mol.getDocument()==null && mol instanceof RgMolecule){
            RgMolecule rg = (RgMolecule)mol;
            if(rg.getRoot() instanceof RxnMolecule){
                new MDocument(rg); //creates a document holding the reaction arrow
                ((MRArrow)((RxnMolecule)rg.getRoot()).getReactionArrow(true)).setType(0);

            }
        }

        // Molecules with S-groups are shown with those groups contracted.
        if(mol.getSgroupCount()!=0){
            if(mol==molecule){
                MDocument doc = molecule.getDocument();
                // Cloning through the document, when there is one, keeps the copy tied to a copy
                // of that document.
                mol = (doc!=null) ? doc.cloneMainMolecule() : molecule.cloneMolecule();
            }
            mol.setGUIContracted(true);
        }

        // Molecules with dimension below 2 get 2D coordinates from clean before painting.
        if(mol.getDim()<2){
            if(mol==molecule){
                MDocument doc = molecule.getDocument();
                mol = (doc!=null) ? doc.cloneMainMolecule() : molecule.cloneMolecule();
            }
            mol.clean(2,null);
        }
        return mol;
    }

    /**
     * Accepts either a Graphics context to draw on directly or an Image whose graphics context is
     * created here.
     */
    protected void paint(Molecule mol,MolPainter painter,Object image, Dimension size){
        Graphics g;
        if(image instanceof Graphics){
            g = (Graphics) image;
        }else{
            g = ((Image)image).getGraphics();
        }
        MDocument doc = mol.getDocument();
        MolPainterCommon softCommon = painter.getCommon();
        // Palette entries the document has not set are filled in, with the painter's background
        // passed along.
        if(softCommon!=null)
            softCommon.fillUnsetSetPaletteInDoc(mol,painter.getBackground());

        // Without a clip the painter is limited to the image rectangle.
        if(g.getClip()==null){
            g.setClip(0,0,size.width,size.height);
        }

        if(doc!=null){
            painter.paintDocument((Graphics2D)g,doc,null);
        }else{
            painter.paintMolecule((Graphics2D)g,mol);
        }
        // Only a graphics context made here from the image is released here.
        if(!(image instanceof Graphics)){
            g.dispose();
        }
    }

    /**
     * Translates the parsed fields into painter settings, sets scale and screen, and returns the
     * image size in pixels.
     */
    final protected Dimension initPainter(MolPainter painter,Molecule mol){
        MolPainterCommon softCommon = painter.getCommon();

        Color bg = backgroundColor;
        // With no explicit color: 2D gives -1, opaque white, and 3D gives 0xff000000, opaque
        // black; with transbg these become 0x00ffffff and 0, the same colors with alpha 0.
        if(bg == null){
            // black for 3D, white for 2D
            backgroundArgb = (mol.getDim()==3) ? 0xff000000 : -1;
            if(transparentBackground){
                backgroundArgb = (mol.getDim()==3) ? 0 : 0xffffff;
            }
            bg = new Color(backgroundArgb,true);
        }else if(transparentBackground && bg.getTransparency()==Color.OPAQUE){
            bg = new Color(bg.getRed(),bg.getGreen(),bg.getBlue(),0);
            backgroundArgb = bg.getRGB();
        }

        painter.setBackground(bg);
        painter.setTransparent(transparentBackground);

        // A background that is not fully opaque needs the transparent mode; an alpha of 0xff
        // means an opaque background.
        transparentModeColor = ((backgroundArgb&0xff000000) == 0xff000000) ? null : new Color(backgroundArgb,true);
        // Only a background that is not fully opaque switches the common painter settings into
        // transparent mode with the image factory.
        if(transparentModeColor!=null){
            CallbackIface cr = (CallbackIface)MarvinModule.load("CreateImage",null);
            softCommon.setTransparentMode(transparentModeColor,cr);
        }

        boolean dim3 = (mol.getDim()==3);
        int toSet = 0;
        // Defaults for unset fields: implicit hydrogen level 2, color scheme 64 (1<<6), and
        // rendering style 393216 (3<<17) for 3D or 0 for 2D.
        toSet |= ((implicitHydrogenLevel<0) ? 2 : implicitHydrogenLevel);
        toSet |= ((colorScheme<0) ? 64 : colorScheme);
        // Bit 0x100 mirrors customSetColors, so it is cleared as well as set.
        toSet = (customSetColors) ? (toSet | 0x100) : (toSet & (~0x100));

        toSet |= ((renderingStyle<0) ? (dim3 ? 393216 : 0) : renderingStyle);
        toSet |= chiralityMode;
        // Bit 0x10000 is cleared first so only the ez flag decides it.
        toSet &= (~0x10000);
        toSet |= (ezStereoVisible) ? 65536 : 0;
        toSet |= anyBondStyle;
        toSet |= carbonVisStyle;
        toSet |= 0x400;
        if(rGroupsVisible) toSet |= 0x4000000;
        // 0x400 is the atom symbol visibility flag
        toSet = (toSet & (~0x400)) | ((atomSymbolsVisible) ? 1024 : 0);
        softCommon.setDispopts(toSet,879740355);
        softCommon.setBondSpacing(bondWidth);
        softCommon.setWireThickness(wireThickness);
        softCommon.setStickThickness(stickThickness);
        softCommon.setBallRadius(ballRadius);

        softCommon.setDownWedge(mdlDownWedge ? "mdl" : "daylight");

        softCommon.setAtomMappingVisible(atomMappingVisible);
        softCommon.setAtomNumbersVisible(atomNumbersVisible);
        softCommon.setLonePairsVisible(lonePairsVisible);
        softCommon.setLonePairsAutoCalc(lonePairsAutoCalc);
        softCommon.setGrinvVisible(grinvVisible);
        softCommon.setDispopts((bondLengthVisible)?8192:0,8192);
        if(valenceErrorVisible){
            softCommon.setErrorVisible(true);
        }
        softCommon.setValenceErrorVisible(valenceErrorVisible);
        softCommon.setAbsLabelVisible(absLabelVisible);
        if(baseFont!=null) softCommon.setBaseFont(baseFont.getAWTFont());
        softCommon.setDispQuality((antialias) ? 1 : 0);
        // Each given set color goes both to the painter and into the document's set RGB table; a
        // molecule without a document gets a new MDocument built around it.
        if(atomSetColors!=null){
            MDocument doc = mol.getDocument();
            if(doc==null){
                doc = new MDocument(mol);
            }
            for(int i=0;i<atomSetColors.length;++i){
                if(atomSetColors[i]!=null){
                    softCommon.setAtomSetColor(i,atomSetColors[i]);
                    doc.setAtomSetRGB(i,atomSetColors[i].getRGB());
                }
            }
        }
        if(bondSetColors!=null){
            MDocument doc = mol.getDocument();
            if(doc==null){
                doc = new MDocument(mol);
            }
            for(int i=0;i<bondSetColors.length;++i){
                if(bondSetColors[i]!=null){
                    softCommon.setBondSetColor(i,bondSetColors[i]);
                    doc.setBondSetRGB(i,bondSetColors[i].getRGB());
                }
            }
        }
        if(extraLabelSetColors!=null){
            MDocument doc = mol.getDocument();
            if(doc==null){
                doc = new MDocument(mol);
            }
            for(int i=0;i<extraLabelSetColors.length;++i){
                if(extraLabelSetColors[i]!=null) {
                    softCommon.setExtraLabelSetColors(i,extraLabelSetColors[i]);
                    doc.setExtraLabelSetRGBs(i,extraLabelSetColors[i].getRGB());
                }
            }
        }

        // The bounds must be set before maxScale so the scale fits this molecule into dim0.
        painter.setAtomSize(atomSize);
        painter.setCentralized(true);
        painter.setBoundsFor(mol,false,false);

        Dimension dim0 = new Dimension(imageSize.width,imageSize.height);

        // When no scale was given, open has made width and height non-negative, so dim0 is a real
        // frame to fit.
        double scale = (imageSize.scale<0) ? painter.maxScale(dim0) : imageSize.scale;

        // The cap also limits an explicit scale: a computed 40 with "maxscale28" becomes 28.
        if(maxScale>0 && scale>maxScale){
            scale = maxScale;
        }

        painter.setScale(scale);

        // A negative width only remains when a scale was given without a size; the image then
        // takes the size of the painted bounds at that scale.
        if(imageSize.width < 0){
            Rectangle bb = painter.getBounds();
            dim0 = new Dimension(bb.width,bb.height);
            painter.setScreen(dim0);
        }else{
            painter.setScreen(dim0);
        }
        return dim0;
    }


    // Static convenience methods for parsing options

    /**
     * Finds the position of the end of a run of decimal digits.
     *
     * @param str string to search in
     * @param pos start position for searching
     * @return position of the end
     */
    protected static int findEndInt(String str,int pos){
        // Returns the index of the first non-digit from pos, or the string length; pos at the end
        // gives an empty run.
        for(int i=pos;i<str.length();++i){
            char c = str.charAt(i);
            if(c<'0' || c>'9'){
                return i;
            }
        }
        return str.length();
    }

    /**
     * Finds the position of the end of a hexadecimal digit string.
     *
     * @param str string to search in
     * @param pos start position for searching
     * @return position of the end
     */
    protected static int findEndHex(String str,int pos){
        // Accepts digits and letters a-f in either case: from the 1 in "#12zz" it stops at the
        // first 'z'.
        for(int i=pos;i<str.length();++i){
            char c = str.charAt(i);
            if((c<'0' || c>'9') && (c<'a' || c>'f') && (c<'A' || c>'F')){
                return i;
            }
        }
        return str.length();
    }

    /**
     * Returns the value of a given substring of an option string
     * as a signed 64-bit integer number.
     * Radix value for different bases is required.
     *
     * @param str option string
     * @param from start position of the substring
     * @param to end position of the substring
     * @param radix radix of the number
     * @param whatIsThis name of the option used in error messages
     *
     * @return integral value of the substring
     */
    protected static long readLong(String str,int from,int to,int radix,String whatIsThis) throws IllegalArgumentException{
        // An empty range (to not greater than from) throws the missing-argument error; eight hex
        // digits such as ffffffff fit in a long as 4294967295 and become -1 when cast to int.
        String s = "";
        if(to>from){
            s = str.substring(from,to);
            try{
                return Long.parseLong(s,radix);
            }catch(NumberFormatException ex){
                throw new IllegalArgumentException(whatIsThis+" argument \""+s+"\" is not a decimal integer");
            }
        }
        throw new IllegalArgumentException(whatIsThis+" argument is missing");
    }

    /**
     * Finds an option definition in a
     * string array of possible definitions.
     *
     * @param opt option definition
     * @param lib possible definitions
     * @return index of first matching definition in lib, -1 if there is no match
     */
    protected static int findArrayIndex(String opt,String[] lib){
        // Comparison is exact and case-sensitive; the first matching index wins.
        for(int i=0;i<lib.length;++i){
            if(lib[i].equals(opt)){
                return i;
            }
        }
        return -1;
    }

    private static int parseSetIndex(String token){
        // Drops the tag letter and parses the rest: "a12" gives 12.
        return Integer.parseInt(token.substring(1));
    }

    protected boolean isAlphaChannelEnabled(){
        // True with transbg or when the background ARGB lacks a full 0xff alpha; the -1 that open
        // sets is opaque, so only transbg enables alpha then.
        return (transparentBackground || (new Color(backgroundArgb,true)).getTransparency()!=Color.OPAQUE);
    }
}
