package beldetia.marvin.swing;

import java.io.File;
import java.util.Set;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for a single image format. It may accept more than one extension, for
 * example both .jpg and .jpeg for jpeg.
 */
public class ImageFileFilter extends FileFilter {

    /**
     * The formats that the program writes: those with an export module.
     */
    private static final String[] FORMATS = {"png", "jpeg", "gif", "msbmp", "ppm"};

    private Vector extensions;
    private String description;
    private String format;
    private String extension;

    public ImageFileFilter(String format) {
        this.format = format;
        extensions = new Vector();
        // An unknown format uses its own name as the extension and, in capitals, in the
        // description, e.g. "TIFF files".
        if (format.equals("png")) {
            description = "Portable Network Graphics files";
            extension = "png";
        } else if (format.equals("gif")) {
            description = "GIF files";
            extension = "gif";
        } else if (format.equals("jpeg")) {
            description = "JPEG files";
            extension = "jpg";
            // The extra alias is added before the main extension, so for jpeg the description
            // reads "(*.jpeg *.jpg)".
            extensions.addElement(".jpeg");
        } else if (format.equals("msbmp")) {
            description = "MS BMP files";
            extension = "bmp";
        } else if (format.equals("ppm")) {
            description = "PPM files";
            extension = "ppm";
        } else if (format.equals("pov")) {
            description = "POVRay input files";
            extension = "pov";
        } else if (format.equals("svg")) {
            description = "Scalable Vector Graphics";
            extension = "svg";
        } else if (format.equals("svgz")) {
            description = "Scalable Vector Graphics (compressed)";
            extension = "svgz";
        } else {
            description = format.toUpperCase() + " files";
            extension = format;
        }
        extensions.addElement("." + extension);
        // Appends the extension patterns, e.g. "GIF files (*.gif)".
        StringBuffer desc = new StringBuffer(description);
        desc.append(" (");
        for (int i = 0; i < extensions.size(); ++i) {
            desc.append('*');
            desc.append((String)extensions.elementAt(i));
            if (i < extensions.size() - 1) {
                desc.append(' ');
            }
        }
        desc.append(')');
        description = desc.toString();
    }

    /**
     * Determine whether a File's extension
     * is acceptable and if so return true.
     *
     * Directories are always accepted. The file name
     * extension is acceptable if it matches one of the
     * extension choices used to construct this filter.
     *
     * @param   f       Input File to check.
     * @return          True if the File extension is ok.
     */
    public boolean accept(File f) {
        if (f != null) {
            if (f.isDirectory())
                return true;
            // The name is lowercased, but the extensions are compared as stored. Extensions with
            // upper-case letters never match.
            String name = f.getName().toLowerCase();
            for (int i = 0; i < extensions.size(); ++i) {
                String extensionItem = (String)extensions.elementAt(i);
                // A "*" entry would accept every file, though the constructor never adds one.
                if (name.endsWith(extensionItem) || extensionItem.equals("*")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the description of this acceptable file type.
     * @return      The description of files accepted by this filter.
     */
    public String getDescription() {
        return description;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Returns the main extension without the dot, e.g. "jpg" for jpeg.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Creates a filter for each format that the program writes, less the unsupported ones.
     *
     * @param imageType type of the image (a BufferedImage type); every listed format writes any
     *     image
     * @param unsupported formats to leave out
     * @return the filters
     */
    public static ImageFileFilter[] createAll(int imageType, Set unsupported) {
        Vector filters = new Vector();
        for (int i = 0; i < FORMATS.length; ++i) {
            if (!unsupported.contains(FORMATS[i])) {
                filters.addElement(new ImageFileFilter(FORMATS[i]));
            }
        }
        return (ImageFileFilter[])filters.toArray(new ImageFileFilter[filters.size()]);
    }

    /**
     * Returns the format whose filter takes an extension: "jpg" and "jpeg" give jpeg, "bmp" gives
     * msbmp.
     *
     * @param ext the extension without the dot, may be null
     * @return the format, or null for null or an unknown extension
     */
    public static String formatFromExtension(String ext, int imageType, Set unsupported) {
        if (ext != null) {
            ImageFileFilter[] filters = createAll(imageType, unsupported);
            for (int i = 0; i < filters.length; ++i) {
                if (filters[i].extensions.contains("." + ext.toLowerCase())) {
                    return filters[i].getFormat();
                }
            }
        }
        return null;
    }

    /**
     * @param format the format
     * @return the main extension of the format's filter, or null for a format not written
     */
    public static String extensionFromFormat(String format, int imageType, Set unsupported) {
        ImageFileFilter[] filters = createAll(imageType, unsupported);
        for (int i = 0; i < filters.length; ++i) {
            if (filters[i].getFormat().equals(format)) {
                return filters[i].getExtension();
            }
        }
        return null;
    }
}
