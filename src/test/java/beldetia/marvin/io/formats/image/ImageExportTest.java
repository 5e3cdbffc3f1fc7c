/*
 * Tests ImageExport, which draws a Molecule into a BufferedImage under an option string. open
 * parses the options and throws MolExportException with a message for each bad one, and convert
 * then draws. getImageSize gives the size and scale without drawing, and preconvert prepares the
 * molecule before drawing. drawMolecule and drawDocument paint on a Graphics2D that the caller
 * owns. Pixel checks count the RED of the oxygen symbol and the DARK of bonds and arrows.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static beldetia.marvin.TestSupport.DARK;
import static beldetia.marvin.TestSupport.RED;
import static beldetia.marvin.TestSupport.count;
import static beldetia.marvin.TestSupport.molecule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageExportTest {

    /**
     * Options are only given through open, so open has to come before convert. convert returns an
     * Object, which this caller casts.
     */
    private static BufferedImage convert(Molecule mol, String options) throws MolExportException {
        ImageExport export = new ImageExport();
        export.open(options);
        return (BufferedImage)export.convert(mol);
    }

    private static int[] pixels(BufferedImage image) {
        // The scanline stride equals the width, so rows are packed one after another and whole
        // images can be compared with Arrays.equals.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    void convertDrawsTheMoleculeOnWhite() throws Exception {
        BufferedImage image = convert(molecule(), "w300,h200");
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        // Without a background option the corner is opaque white.
        assertEquals(0xffffffff, image.getRGB(0, 0));
        assertTrue(count(image, RED) > 0, "the O symbol");
        assertTrue(count(image, DARK) > 0, "the bonds");
    }

    @Test
    void sizeOptions() throws Exception {
        // A width alone gives a square image, and so does a height alone.
        BufferedImage image = convert(molecule(), "w300");
        assertEquals(300, image.getHeight());
        image = convert(molecule(), "h120");
        assertEquals(120, image.getWidth());
        // with a scale but no size, the size comes from the molecule
        BufferedImage small = convert(molecule(), "scale20");
        BufferedImage large = convert(molecule(), "scale40");
        // Doubling the scale doubles each side. The tolerance of 1 allows for rounding.
        assertEquals(2 * small.getWidth(), large.getWidth(), 1);
        assertEquals(2 * small.getHeight(), large.getHeight(), 1);
        // getImageSize reports the same width and height that convert drew at the same scale,
        // along with the scale it used.
        MolImageSize size = new ImageExport().getImageSize(molecule(), "scale20");
        assertEquals(small.getWidth(), size.width);
        assertEquals(small.getHeight(), size.height);
        assertEquals(20, size.scale);
        // With no options a scale is still chosen, above 5 for this molecule.
        assertTrue(new ImageExport().getImageSize(molecule(), "").scale > 5);
        ImageExport reused = new ImageExport();
        // maxscale caps the chosen scale, here at 5.
        assertEquals(5, reused.getImageSize(molecule(), "maxscale5").scale);
        // a cap given once does not stay on a later open of the same instance
        assertEquals(new ImageExport().getImageSize(molecule(), "w600").scale,
                reused.getImageSize(molecule(), "w600").scale);
    }

    @Test
    void backgroundOptions() throws Exception {
        // "#rrggbb" gives an opaque colour and "#aarrggbb" keeps the alpha given, here 0x80.
        // transbg after a colour still gives alpha 0. ">>> 24" reads the alpha byte without sign.
        assertEquals(0xffff0000, convert(molecule(), "#ff0000").getRGB(0, 0));
        assertEquals(0x80ff0000, convert(molecule(), "#80ff0000").getRGB(0, 0));
        assertEquals(0, convert(molecule(), "transbg").getRGB(0, 0) >>> 24);
        assertEquals(0, convert(molecule(), "#ff0000 transbg").getRGB(0, 0) >>> 24);
    }

    @Test
    void displayOptionsReachThePainter() throws Exception {
        // The reference is drawn at w200, and the cv_on and anum images use the same width, so any
        // pixel difference comes from the option itself.
        int[] plain = pixels(convert(molecule(), "w200"));
        assertEquals(0, count(convert(molecule(), "noatsym"), RED));
        assertEquals(0, count(convert(molecule(), "mono"), RED));
        assertFalse(Arrays.equals(plain, pixels(convert(molecule(), "w200,cv_on"))), "carbon symbols");
        assertFalse(Arrays.equals(plain, pixels(convert(molecule(), "w200,anum"))), "atom numbers");
        Molecule mol = molecule();
        // Atom 2 is put in set 1, and setcolors:a1 paints set 1 atoms blue. The assertions expect
        // no red left, so atom 2 of molecule() is the one with the red symbol.
        mol.getAtom(2).setSetSeq(1);
        BufferedImage image = convert(mol, "setcolors:a1:#0000ff");
        assertEquals(0, count(image, RED));
        assertTrue(count(image, rgb -> (rgb & 0xffffff) == 0x0000ff) > 0);
        assertTrue(count(convert(molecule(), "w200,atomFont:Serif-bold-12"), RED) > 0);
    }

    @Test
    void badOptionsFailWithTheirMessages() {
        // Each pair is an option string and the exact message that open throws for it. The last
        // two show that an unknown option is quoted whether or not a valid one comes before it.
        String[][] cases = {
            {"scale0", "Bad scale parameter \"0\""},
            {"maxscaleX", "Bad maxscale parameter \"X\""},
            {"#12345", "Invalid color specification \"#12345\""},
            {"chiral_x", "Bad chirality support value \"x\""},
            {"anybond_x", "Bad any bond style value \"x\""},
            {"cv_x", "Incorrect carbon visibility style value \"x\""},
            {"downwedge_x", "Bad down wedge style value \"x\""},
            {"w", "Image width (w) argument is missing"},
            {"setcolors:q1:red", "setcolors:q1 is neither an atom (a) nor a bond (b) set color definition"},
            {"setcolors:a1:nocolor", "Invalid color \"nocolor\""},
            {"w100,H_x", "Unknown option \"H_x\""},
            {"frobnicate", "Unknown option \"frobnicate\""},
        };
        for (int i = 0; i < cases.length; ++i) {
            final String options = cases[i][0];
            // A new ImageExport per case keeps one case's failure from affecting the next. The
            // options string is the assertion message, so a failure names its case.
            MolExportException ex = assertThrows(MolExportException.class, () -> new ImageExport().open(options), options);
            assertEquals(cases[i][1], ex.getMessage());
        }
    }

    @Test
    void moleculeWithoutCoordinatesIsCleanedOnACopy() throws Exception {
        // Two atoms at the same point with dimension 0 have no usable coordinates. convert still
        // draws the red symbol, while the caller's molecule keeps dimension 0 and x = 0.
        Molecule mol = new Molecule();
        mol.add(new MolAtom("O", 0, 0));
        mol.add(new MolAtom("N", 0, 0));
        assertTrue(count(convert(mol, "w100"), RED) > 0);
        assertEquals(0, mol.getDim());
        assertEquals(0, mol.getAtom(1).getX());
        // preconvert returns a new 2D molecule for this input. A molecule that is already 2D and
        // has nothing to contract comes back as the same instance.
        Molecule clean = new ImageExport().preconvert(mol);
        assertNotSame(mol, clean);
        assertEquals(2, clean.getDim());
        Molecule flat = molecule();
        assertSame(flat, new ImageExport().preconvert(flat));
    }

    @Test
    void sgroupsAreContractedOnACopy() {
        Molecule mol = molecule();
        // Atoms 1 and 2 are grouped into the sgroup "CHO". The document gets one arrow to check
        // that the copy keeps the document's objects.
        mol.addSgroup("CHO", new MolAtom[] {mol.getAtom(1), mol.getAtom(2)});
        MDocument doc = new MDocument(mol);
        doc.addObject(new MRArrow(0, 0, 1, 0));
        Molecule copy = new ImageExport().preconvert(mol);
        assertNotSame(mol, copy);
        // Contraction happens only on the copy. The copy also has its own document, holding the
        // one arrow.
        assertTrue(copy.isGUIContracted());
        assertFalse(mol.isGUIContracted());
        assertNotSame(doc, copy.getDocument());
        assertEquals(1, copy.getDocument().getObjectCount());
    }

    @Test
    void reactionInRgroupGetsAnArrow() throws Exception {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addReactant(molecule());
        Molecule product = new Molecule();
        product.add(new MolAtom("O", 6, 0));
        product.setDim(2);
        rxn.addProduct(product);
        // Here preconvert works in place on the reaction inside the RgMolecule. It adds one arrow
        // of type 0 to the reaction's own document, unlike the sgroup case, which gets a copy.
        RgMolecule rg = new RgMolecule(rxn);
        new ImageExport().preconvert(rg);
        MDocument doc = rg.getDocument();
        assertEquals(1, doc.getObjectCount());
        assertEquals(0, ((MRArrow)doc.getObject(0)).getType());
        assertSame(doc, rxn.getDocument());
    }

    @Test
    void drawsOnTheCallersGraphics() throws Exception {
        // A fresh ARGB image starts fully transparent, so any red pixel was painted by
        // drawMolecule.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        new ImageExport().drawMolecule(g, molecule(), "w200");
        assertTrue(count(image, RED) > 0);

        Molecule mol = new Molecule();
        // An empty 2D molecule whose document holds only an arrow. Any dark pixel can then come
        // only from the arrow.
        mol.setDim(2);
        MDocument doc = new MDocument(mol);
        doc.addObject(new MRArrow(0, 0, 3, 0));
        image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        new ImageExport().drawDocument(g, doc, "w200");
        assertTrue(count(image, DARK) > 0, "the arrow");
    }
}
