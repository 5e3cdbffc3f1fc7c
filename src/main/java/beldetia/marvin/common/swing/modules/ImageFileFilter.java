package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for a single image format. It may accept more than one extension, for
 * example both .jpg and .jpeg for jpeg.
 */
public class ImageFileFilter extends FileFilter {

    private Vector extensions;
    private String description;
    private String format;
    private String extension;

    public ImageFileFilter(String format) {
        this.format = format;
        extensions = new Vector();
        // An unknown format uses its own name as the extension and leaves description null. The
        // StringBuffer constructor below then throws a NullPointerException.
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
            String extension = f.getName().toLowerCase();
            for (int i = 0; i < extensions.size(); ++i) {
                String extensionItem = (String)extensions.elementAt(i);
                // A "*" entry would accept every file, though the constructor never adds one.
                if (extension.endsWith(extensionItem) || extensionItem.equals("*")) {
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
}
