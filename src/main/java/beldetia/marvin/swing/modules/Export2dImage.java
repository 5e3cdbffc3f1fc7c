package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * MarvinModule that exports images in various formats.
 */
public class Export2dImage extends ExportImage implements Runnable {

    /**
     * ANSWER_YES and ANSWER_ALL match option indexes in askOverwrite (Yes, All). ANSWER_CANCEL is
     * the cancel value passed in, which must differ from them.
     */
    private static final int ANSWER_YES = 0;
    private static final int ANSWER_ALL = 1;
    private static final int ANSWER_NO = 2;
    private static final int ANSWER_CANCEL = 3;

    private Object[] images = null;
    private ImageExport exporter;

    /**
     * True if the user chose to overwrite all existing files.
     */
    private boolean overwriteAll = false;
    /**
     * True if the user declined saving multiple image files.
     */
    private boolean exportDeclined = false;

    /**
     * Constructor.
     */
    public Export2dImage() {
    }

    /**
     * Constructor for creating a new instance.
     *
     * @param exportImage previous ExportImage
     * @param filename full file name (path+filename)
     */
    private Export2dImage(final Export2dImage exportImage, final String filename) {
        super(exportImage, filename);
        images = exportImage.images;
        exporter = exportImage.exporter;

        // Multiple images mean multiple numbered files. Before any thread starts, the user sees
        // the first name, the second name when there are three, and the last name.
        if (images.length > 1) {
            StringBuffer buffer = new StringBuffer("You are saving an animation into multiple image files:\n");
            buffer.append((new File(numberedFileName(filename, 0, images.length))).getName());
            buffer.append("\n");

            if (images.length == 3) {
                buffer.append((new File(numberedFileName(filename, 1, images.length))).getName());
                buffer.append("\n");
            } else if (images.length > 3) {
                buffer.append("...\n");
            }

            buffer.append((new File(numberedFileName(filename, images.length - 1, images.length))).getName());
            buffer.append("\n\nDo you want to continue?");

            int decision = JOptionPane.showConfirmDialog(
                    getSaveImageTool().getParentContainer(),
                    buffer.toString(), "Save multiple image files?", JOptionPane.YES_NO_OPTION);
            if (decision != JOptionPane.YES_OPTION) {
                // Declining only sets a flag. saveImage checks it through isExportPossible and
                // starts no thread.
                exportDeclined = true;
                return;
            }
        }
    }

    /**
     * @param   obj   expects a Hashtable with the following content
     *                <table>
     *                <tr><td>Key</td><td>Value</td></tr>
     *                <tr><td>"saveImageTool"</td><td>SaveImageTool object which ordered the export</td></tr>
     *                <tr><td>"format"</td><td>image format</td></tr>
     *                <tr><td>"images"</td><td>array of Images to export</td></tr>
     *                <tr><td>"exportModule"</td><td>{@link ImageExport} object</td></tr>
     *                <tr><td>"file"</td><td>absolute path of output file</td></tr>
     *                </table>
     */
    @Override
    public Object modfunc(Object obj) {
        if (obj instanceof Hashtable) {
            Hashtable ht = (Hashtable)obj;

            images = (Object[])ht.get("images");
            exporter = (ImageExport)ht.get("exportModule");

            String format = (String)ht.get("format");
            // The exporter may adjust the format before the base class builds its file filter from
            // it.
            ht.put("format", exporter.modifyFormat(format));
            saveImage((String)super.modfunc(ht));
        }

        return null;
    }

    /**
     * Executed after modfunc(). Actually it saves/posts the images.
     */
    public void run() {
        if (images != null) {
            exportImages(images, imageFile);
        }
    }

    public MProgressMonitor createMProgressMonitor() {
        MDialogProgressMonitor mpm = null;
        // When the first element is not an Image, this returns null and no per-image progress
        // dialog is shown.
        if (images[0] instanceof Image) {
            Image image = (Image)images[0];
            StringBuffer buffer = new StringBuffer();
            buffer.append("Creating ");
            buffer.append(image.getWidth(null));
            buffer.append('x');
            buffer.append(image.getHeight(null));
            buffer.append(" ");
            buffer.append(getFileFilter().getFormat().toUpperCase());
            SaveImageTool t = getSaveImageTool();
            mpm = new MDialogProgressMonitor(t.getParentContainer(), buffer.toString());
        }
        return mpm;        
    }

    /**
     * Returns file name number postfixed file name.
     *
     * @param filename full or relative path
     * @param idx index to insert into name
     * @param size total size of item(s)
     * @return full or relative path
     */
    private String numberedFileName(String filename, int idx, int size) {
        // A single image keeps its name unchanged.
        if (size == 1) {
            return filename; // no number sufix
        }

        // The text after the last dot counts as an extension only if it is purely ASCII letters
        // and digits. Otherwise, for example with a dot inside a directory name, the number goes
        // at the end of the name.
        int filenameEnd = filename.lastIndexOf('.');
        int i;

        for (i = filenameEnd + 1; i < filename.length(); i++) {
            char c = filename.charAt(i);

            if (((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z')) && ((c < '0') || (c > '9'))) {
                filenameEnd = filename.length();

                break;
            }
        }

        if (filenameEnd < 0) {
            filenameEnd = filename.length();
        }

        // The index is zero-padded to the digit count of the last index. With 12 images, "a.png"
        // becomes "a00.png" through "a11.png".
        String suffix = "000000000" + idx;
        int w = String.valueOf(size - 1).length();
        // The padding supports at most 10 digits. Wider indexes would be cut from the left.
        suffix = suffix.substring(suffix.length() - w);
        String prefix = filename.substring(0, filenameEnd);

        if (prefix.length() > 0) {
            char ch = prefix.charAt(prefix.length() - 1);

            // Adds a hyphen when the prefix already ends in a digit, so "img2.png" becomes
            // "img2-0.png" rather than running the numbers together.
            if ((ch >= '0') && (ch <= '9')) {
                prefix += "-";
            }
        }

        return prefix + suffix + filename.substring(filenameEnd);
    }

    /**
     * Exports images in the specified format. Multiple images will have a number
     * appended to their filename (if they are saved to file).
     *
     * @param images Images to export
     * @param filename full or relative path
     * @return true if the specified images can be successfully saved (posted)
     */
    private boolean exportImages(final Object[] images, final String filename) {
        String format = getFileFilter().getFormat();
        String path = filename;

        int result;
        int task = getTask();
        SaveImageTool saveImageTool = getSaveImageTool();

        try {
            if (exporter == null) {
                exporter = (ImageExport)MarvinModule.load(format.substring(0, 1).toUpperCase() + format.substring(1).toLowerCase() + "Export",
                        null);
            }

            ProgressMonitor pm = null;
            if (images.length > 1) {
                pm = new ProgressMonitor(saveImageTool.getParentContainer(), "Creating " + format.toUpperCase() + " files for " + images.length + " images", null, 0,
                        images.length);
            }
            for (int i = 0; i < images.length; i++) {

                path = (task == TASK_POST) ? filename : numberedFileName(filename, i, images.length);
                File exportFile = new File(path);

                // The first file is skipped here because its overwrite question is assumed to be
                // handled before export starts. Once the user picks All, no further question is
                // asked.
                if (i != 0 && task == TASK_SAVE) {
                    if (exportFile.exists() && !overwriteAll) {
                        result = askOverwrite(exportFile, images.length > 1, "Cancel", ANSWER_CANCEL);
                        if (result == ANSWER_ALL) {
                            overwriteAll = true;
                        } else if (result != ANSWER_YES) {
                            // pm is non-null here because this branch only runs when there are two
                            // or more images, and pm is created in that case.
                            pm.setProgress(images.length);
                            // i is always greater than 0 here, so cancelling reports true, meaning
                            // some files were already written.
                            return i > 0;
                        }
                    }
                }

                if (pm != null) {
                    pm.setProgress(i);
                }

                byte[] ib = null;
                MProgressMonitor mpm = createMProgressMonitor();
                try {
                    // An IOException from the exporter is shown to the user and leaves ib null, so
                    // that image is skipped and the loop goes on.
                    ib = exporter.doExportImage(images[i], mpm);
                } catch (IOException e) {
                    StringBuffer buff = new StringBuffer("Cannot export image in ");
                    buff.append(format);
                    buff.append(" format:\n");
                    buff.append(e.toString());
                    JOptionPane.showMessageDialog(
                        saveImageTool.getParentContainer(),
                        buff.toString(),
                        format + " export error", JOptionPane.ERROR_MESSAGE
                    );
                }

                // Cancelling either monitor stops at once and reports false, even if earlier files
                // were already saved.
                if ((pm != null && pm.isCanceled()) || (mpm != null && mpm.isCanceled()) ) {
                    return false;
                }

                if (ib == null) {
                    // nothing to do=>continue
                } else if (task == TASK_POST) {
                    postData(path, ib, format);
                } else if (task == TASK_SAVE) {
                    // If write throws, the stream is still closed, and the outer catch reports the
                    // current path.
                    OutputStream fos = new FileOutputStream(exportFile);
                    try {
                        fos.write(ib);
                    } finally {
                        fos.close();
                    }
                }
            }
            if (pm != null) {
                pm.setProgress(images.length);
            }
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                saveImageTool.getParentContainer(),
                "Cannot write file " + path, "Write error",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Called if a picture file exists. Asks the user whether s/he wants to overwrite
     * it or not.
     *
     * @param file picture file to overwrite
     * @param doAll true if an "All" option is offered
     * @param cancelButtonText text on cancel button
     * @param cancelValue value of cancel button
     * @return 0 to overwrite, 1 to overwrite all, otherwise cancelValue
     */
    private static int askOverwrite(final File file, boolean doAll, final String cancelButtonText, final int cancelValue) {

        // Options are ordered to match the returned indexes: 0 is Yes, 1 is All only when doAll is
        // set, and the last entry is cancel.
        String[] options = new String[doAll ? 3 : 2];
        options[0] = "Yes";
        if (doAll) {
            options[1] = "All";
            options[2] = cancelButtonText;
        } else {
            options[1] = cancelButtonText;
        }

        int result = JOptionPane.showOptionDialog(null,
                "File " + file.getName() + " exists. Overwrite?",
                "File exists",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);

        if (result == ANSWER_YES) {
            return ANSWER_YES;
        }

        // Without an All option, anything other than Yes, including closing the dialog, counts as
        // cancel.
        if (!doAll) {
            return cancelValue;
        }

        return (result == ANSWER_ALL) ? ANSWER_ALL : cancelValue;
    }

    /**
     * Creates new <code>ExportImage</code> to save/post multiple images.
     *
     * @param filename filename if the new <code>ExportImage</code> saves images
     * @return new <code>ExportImage</code> object
     */
    @Override
    protected ExportImage createExportImage(final String filename) {
        return new Export2dImage(this, filename);
    }

    /**
     * @return false if export not allowed (user decision dependent)
     */
    @Override
    protected boolean isExportPossible() {
        return !exportDeclined;
    }
}
