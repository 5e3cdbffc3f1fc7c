package beldetia.marvin.common.swing;

import beldetia.marvin.swing.SaveImageTool;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

/**
 * The panel of a molecule file. It remembers the last image written from it, and the URLs that
 * images are posted to.
 */
public class MolPanel extends JPanel {

    /**
     * User preference that keeps the folder of the last image written.
     */
    private static final String IMAGE_DIR_KEY = "imageDirectory";

    private File file = null;
    private File imageFile = null;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * @return the folder of the molecule file, or null when there is no file
     */
    public File getDirectory() {
        // A relative file is made absolute first, so a bare name such as "ethanol.mol" gives the
        // working directory rather than null.
        return (file != null) ? file.getAbsoluteFile().getParentFile() : null;
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * Sets the last image written and keeps its folder in the user's preferences.
     */
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
        // imageFile must not be null. The folder is kept between runs and is shared by every panel
        // of the same user.
        preferences().put(IMAGE_DIR_KEY, imageFile.getAbsoluteFile().getParent());
    }

    /**
     * @return the folder of the last image written, kept in the user's preferences, else the
     *     working directory
     */
    public File getSaveCwdFromUserSettings() {
        // Falls back to the working directory until an image folder has been stored.
        return new File(preferences().get(IMAGE_DIR_KEY, System.getProperty("user.dir")));
    }

    public URL getImageSaveURL() {
        return imageSaveURL;
    }

    public void setImageSaveURL(URL url) {
        imageSaveURL = url;
    }

    public URL getImageShowURL() {
        return imageShowURL;
    }

    public void setImageShowURL(URL url) {
        imageShowURL = url;
    }

    /**
     * @param size size of the images
     * @param argb background colour with alpha
     * @param dpi resolution of the images; the screen images here do not depend on it
     * @return the background images
     */
    public Object[] createBackgroundImages(Dimension size, int argb, int dpi) {
        // Always ARGB images; dpi is not passed on.
        return SaveImageTool.createBackgroundImages(this, size, argb, BufferedImage.TYPE_INT_ARGB);
    }

    private static Preferences preferences() {
        // One node per user for the whole package; its values outlive the program.
        return Preferences.userNodeForPackage(MolPanel.class);
    }
}
