package beldetia.marvin.swing;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.swing.modules.Export2dImage;
import beldetia.marvin.swing.modules.ImageExportOptsDialog;
import beldetia.marvin.swing.modules.SaveImageFileChoose;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.Molecule;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

/**
 * Saves a molecule as an image file, or posts the image to an image server. It orders the
 * export: the file chooser, the export options dialog, the drawing and the exporter.
 */
public class SaveImageTool {

    /**
     * Passed to both the chooser and the options dialog, so they work with the same ARGB image
     * type.
     */
    private static final int IMAGE_TYPE = BufferedImage.TYPE_INT_ARGB;

    private Container parent;
    private URL imageSaveURL;
    private URL imageShowURL;

    public SaveImageTool(Container parent) {
        this(parent, null, null);
    }

    /**
     * @param parent the component that the dialogs belong to
     * @param imageSaveURL the image server's URL that images are posted to
     * @param imageShowURL the image server's URL that shows a posted image
     */
    public SaveImageTool(Container parent, URL imageSaveURL, URL imageShowURL) {
        // Both URLs may be null; the one-argument constructor saves to files only.
        this.parent = parent;
        this.imageSaveURL = imageSaveURL;
        this.imageShowURL = imageShowURL;
    }

    public Container getParentContainer() {
        return parent;
    }

    public URL getImageSaveURL() {
        return imageSaveURL;
    }

    public URL getImageShowURL() {
        return imageShowURL;
    }

    public void setImageShowURL(URL url) {
        imageShowURL = url;
    }

    /**
     * Creates the images that the molecule is drawn on.
     *
     * @param parent the component of the images
     * @param size size of the images
     * @param argb background colour with alpha
     * @param imageType a BufferedImage type
     * @return one image of that type and size, filled with the background
     */
    public static Object[] createBackgroundImages(Container parent, Dimension size, int argb, int imageType) {
        // Width and height must be positive, or the BufferedImage constructor throws.
        BufferedImage image = new BufferedImage(size.width, size.height, imageType);
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src); // keeps the alpha of the colour
        // The top byte is alpha: 0x00FFFFFF is fully transparent white.
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, size.width, size.height);
        g.dispose();
        return new Object[] {image};
    }

    /**
     * Asks for a file and saves the molecule's image into it.
     *
     * @param mol the molecule
     * @param defaultName the name proposed in the file chooser
     * @throws MolExportException the molecule cannot be drawn
     */
    public void saveImage(Molecule mol, String defaultName) throws MolExportException {
        CallbackIface chooser = new SaveImageFileChoose();
        chooser.callback("setParentComponent", parent);
        // The answer is {file, format}, or null when the chooser is cancelled, in which case
        // nothing is exported.
        String[] chosen = (String[])chooser.callback("show", new Object[] {new Integer(IMAGE_TYPE), defaultName});
        if (chosen != null) {
            export(mol, chosen[1], chosen[0]);
        }
    }

    /**
     * Posts the molecule's image to the image save URL.
     *
     * @param mol the molecule
     * @param format the image format
     * @throws MolExportException the molecule cannot be drawn
     */
    public void postImage(Molecule mol, String format) throws MolExportException {
        // A null file tells the exporter to post instead of saving.
        export(mol, format, null);
    }

    /**
     * Asks for the export options, draws the molecule on the images and hands them to the
     * exporter, which saves them into the file, or posts them where file is null.
     */
    private void export(Molecule mol, String format, String file) throws MolExportException {
        ImageExport imageExport = new ImageExport();
        // Size and scale at default options; the dialog may then magnify them.
        MolImageSize size = imageExport.getImageSize(mol, "");
        ImageExportOptsDialog dialog = new ImageExportOptsDialog();
        // The dialog answers the background images, or null when it is cancelled.
        Object[] images = (Object[])dialog.modfunc(new Object[] {new Dimension(size.width, size.height),
                new Double(size.scale), parent.getBackground(), this, format, new Integer(IMAGE_TYPE)});
        if (images == null) {
            return;
        }
        // E.g. a scale of 20 with magnification 1.5 draws at 30.
        double scale = size.scale * ((Double)dialog.modfunc("getMag")).doubleValue();
        Color bg = (Color)dialog.modfunc("getBackground");
        for (int i = 0; i < images.length; ++i) {
            BufferedImage image = (BufferedImage)images[i];
            Graphics2D g = image.createGraphics();
            // The colour is eight hex digits, alpha first, the "#AARRGGBB" form ColorParser reads,
            // e.g. "w300,h200,scale30.0,#ffffffff".
            imageExport.drawMolecule(g, mol, "w" + image.getWidth() + ",h" + image.getHeight()
                    + ",scale" + scale + "," + String.format("#%08x", bg.getRGB()));
            g.dispose();
        }
        Hashtable ht = new Hashtable();
        ht.put("saveImageTool", this);
        ht.put("format", format);
        ht.put("images", images);
        ht.put("exportModule", dialog.modfunc("createExportModule"));
        // Hashtable takes no null values, so the file is put only when present.
        if (file != null) {
            ht.put("file", file);
        }
        new Export2dImage().modfunc(ht);
    }
}
