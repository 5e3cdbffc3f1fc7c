package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.util.MarvinModule;

import java.util.Collections;

/**
 * File name and file format helpers.
 */
public class MFileFormatUtil {

    /**
     * Splits a file name with export options, such as "dir/a.png:w300", into the file name and
     * the options. The options start at the first ':' behind the last path separator.
     *
     * @param s file name, optionally followed by ':' and the options
     * @return {file name, options}; the options are null where none are given
     */
    public static String[] splitFileAndOptions(String s) {
        // The colon search starts after the last separator, so colons in folder names stay in the
        // name: "dir/a.png:w300" gives {"dir/a.png", "w300"}.
        int sep = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        int colon = s.indexOf(':', sep + 1);
        if (colon < 0) {
            return new String[] {s, null};
        }
        return new String[] {s.substring(0, colon), s.substring(colon + 1)};
    }

    /**
     * @param name a file name
     * @return the name's extension in lower case where the program knows it: "mol" or the
     *     extension of an image format; null otherwise
     */
    public static String getKnownExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lower-cased, so "a.PNG" gives "png". "a.jpg" gives "jpg", the extension, not the format
        // name "jpeg".
        String ext = name.substring(dot + 1).toLowerCase();
        if (ext.equals("mol")
                || ImageFileFilter.formatFromExtension(ext, 0, Collections.EMPTY_SET) != null) {
            return ext;
        }
        return null;
    }

    /**
     * Creates the export module of a format: "png" gives PngExport.
     *
     * @param format the format name
     * @return the module
     * @throws MolExportException there is no module for that format
     */
    public static MolExportModule createExportModule(String format) throws MolExportException {
        // "png" loads PngExport and "msbmp" loads MsbmpExport. The format must not be empty.
        Object module = MarvinModule.load(format.substring(0, 1).toUpperCase()
                + format.substring(1).toLowerCase() + "Export", null);
        if (module == null) {
            throw new MolExportException("No export module for format \"" + format + "\"");
        }
        return (MolExportModule)module;
    }
}
