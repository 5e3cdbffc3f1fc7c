/*
 * Encodes one or more images with an ImageExport module and writes each result to a file or posts
 * it to a URL. modfunc takes the images and the module from a Hashtable and lets the parent set
 * the task, the file filter and the default name. It then calls saveImage, which leads to
 * createExportImage building a copy through the private constructor. That constructor confirms
 * multi-file saves and an existing first file, and run on a new thread calls exportImages. For
 * several images, exportImages numbers the file names, shows progress, encodes each image and
 * writes or posts the bytes. The copy shares images and exportModule with its source, while
 * overwriteAll and aborted are its own.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.swing.MDialogProgressMonitor;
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

public class Export2dImage
    extends ExportImage
    implements Runnable
{
    
    /**
     * Answer codes returned by askOverwrite; ANSWER_YES equals JOptionPane.YES_OPTION, which is 0,
     * so the four codes stay distinct.
     */
    private static final int ANSWER_YES = JOptionPane.YES_OPTION;

    private static final int ANSWER_ALL = 1;

    private static final int ANSWER_NO = 2;

    private static final int ANSWER_CANCEL = 3;

    /**
     * Frames to export, set by modfunc; any element is passed to doExportImage, but
     * createMProgressMonitor only builds a monitor when the first one is a java.awt.Image.
     */
    private Object[] images = null;

    /**
     * Encoder for every frame; if it is still null when exporting starts, exportImages loads one
     * by the format name.
     */
    private ImageExport exportModule;

    /**
     * Set once the user picks "All", after which exportImages overwrites existing numbered files
     * without asking.
     */
    private boolean overwriteAll = false;

    /**
     * Set when the user declines in the constructor; isExportPossible returns its negation, so
     * actionPerformed shows the file chooser again instead of starting a thread.
     */
    private boolean aborted = false;

    
    
    public Export2dImage() {
        super();
    }

    /**
     * For several images the prompt lists the first and last numbered names, and also the middle
     * one when there are exactly three, so every file is named for up to three images.
     */
    private Export2dImage(Export2dImage e, String imageFile) {
        super(e, imageFile);
        images = e.images;
        exportModule = e.exportModule;
        if (images.length > 1) {
            StringBuffer sb = new StringBuffer();
            sb.append("You are saving an animation into multiple image files:\n");
            sb.append((new File(numberedFileName(imageFile, 0, images.length))).getName());
            sb.append("\n");
            if (images.length == 3) {
                sb.append((new File(numberedFileName(imageFile, 1, images.length))).getName());
                sb.append("\n");
            } else if (images.length > 3) {
                // With four or more images, "..." replaces the names between the first and the
                // last.
                sb.append("...\n");
            }
            sb.append((new File(numberedFileName(imageFile, images.length - 1, images.length))).getName());
            sb.append("\n\nDo you want to continue?");
            if (JOptionPane.showConfirmDialog(getMolPanel(), sb.toString(),
                    "Save multiple image files?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                aborted = true;
                return;
            }
        }

        // Only the first target is checked here; exportImages asks about later ones (i != 0) as it
        // reaches them, unless "All" was chosen.
        String fileName = numberedFileName(imageFile, 0, images.length);
        File f = new File(fileName);
        if (getTask() == TASK_SAVE && f.exists()) {
            int answer = askOverwrite(f, images.length > 1, "No", ANSWER_NO);
            if (answer == ANSWER_ALL) {
                overwriteAll = true;
            } else if (answer != ANSWER_YES) {
                aborted = true;
                return;
            }
        }
    }
    
    
    
    /**
     * The module may rewrite the format before super.modfunc builds the file filter and default
     * name from it, so the suggested extension matches what the module writes; the "exportModule"
     * entry must be non-null because modifyFormat is called on it.
     */
    public Object modfunc(Object data) {
        if (data instanceof Hashtable) {
            Hashtable h = (Hashtable)data;
            images = (Object[])h.get("images");
            exportModule = (ImageExport)h.get("exportModule");
            String format = (String)h.get("format");
            h.put("format", exportModule.modifyFormat(format));
            
            super.modfunc(h);
            saveImage();
        }
        return null;
    }

    /**
     * Runs on the thread started by actionPerformed or saveImage, using the target given to this
     * copy's constructor.
     */
    public void run() {
        if (images != null) {
            exportImages(images, super.imageFile);
        }
    }

    
    /**
     * Returns null when the first frame is not an Image, and exportImages then has no per-image
     * monitor to check. Size is read with a null observer, so Image reports -1 for a dimension not
     * yet known.
     */
    public MProgressMonitor createMProgressMonitor() {
        MProgressMonitor mpm = null;
        if (images[0] instanceof Image) {
            Image i = (Image)images[0];
            StringBuffer msg = new StringBuffer();
            msg.append("Creating ");
            msg.append(i.getWidth(null));
            msg.append('x');
            msg.append(i.getHeight(null));
            msg.append(" ");
            msg.append(getFileFilter().getFormat().toUpperCase());
            mpm = new MDialogProgressMonitor(getMolPanel(), msg.toString());
        }
        return mpm;
    }

    /**
     * Worked examples: "anim.png", picNumber 7, imageCount 12 gives digits 2 (from "11"), suffix
     * "07", result "anim07.png"; "shot1.png", picNumber 2, imageCount 5 gives suffix "2" and,
     * because the prefix ends in a digit, "shot1-2.png".
     */
    private String numberedFileName(String imageFile, int picNumber, int imageCount) {
        if (imageCount == 1) {
            return imageFile;
        }

        // the number is inserted before the extension, if there is a plain one
        int filenameEnd, i;
        // A trailing part counts as an extension only if everything after the last dot is a letter
        // or digit. Otherwise, or when there is no dot, filenameEnd becomes the length and the
        // number is appended at the end.
        filenameEnd = imageFile.lastIndexOf('.');
        for (i = filenameEnd + 1; i < imageFile.length(); i++) {
            char c = imageFile.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                continue;
            } else {
                filenameEnd = imageFile.length();
                break;
            }
        }
        if (filenameEnd < 0) {
            filenameEnd = imageFile.length();
        }

        // The last digits characters of the zero-padded number are kept, so every file in one
        // batch has the same width.
        String padded = "000000000" + picNumber;
        int digits = String.valueOf(imageCount - 1).length();
        String suffix = padded.substring(padded.length() - digits);

        String prefix = imageFile.substring(0, filenameEnd);
        //if the original file name ends with a number, -
        //- it should be deliminated by an extra "-", "1-002.png" instead of "10002.png"
        if (prefix.length() > 0) {
            char c = prefix.charAt(prefix.length() - 1);
            if (c >= '0' && c <= '9') {
                prefix = prefix + "-";
            }
        }
        
        return prefix + suffix + imageFile.substring(filenameEnd);
    }

    /**
     * This method does 2D specific image export
     */
    private boolean exportImages(Object[] img, String imageFile) {
        // Returns false when a progress monitor is cancelled or a write or post fails; stopping at
        // an overwrite question after at least one file returns true.
        String format = getFileFilter().getFormat();
        
        String fileName = imageFile;
        int task = getTask();
        try {
            if (exportModule == null) {
                // The module class name comes from the format, e.g. "png" becomes "PngExport".
                exportModule = (ImageExport)MarvinModule.load(
                        format.substring(0, 1).toUpperCase() + format.substring(1).toLowerCase() + "Export",
                        null);
            }
            ProgressMonitor pm = null;
            // A batch progress monitor is shown only when there is more than one image.
            if (img.length > 1) {
                pm = new ProgressMonitor(getMolPanel(), "Creating " + format.toUpperCase() + " files for " + img.length + " images", null, 0, img.length);
            }
            for (int i = 0; i < img.length; i++) {
                // When posting, every image goes to the same "saveURL;showURL" target without
                // numbering.
                fileName = (task == TASK_POST) ? imageFile : numberedFileName(imageFile, i, img.length);

                File f = new File(fileName);
                if (i != 0 && task == TASK_SAVE && f.exists() && !overwriteAll) {
                    int answer = askOverwrite(f, img.length > 1, "Cancel", ANSWER_CANCEL);
                    if (answer == ANSWER_ALL) {
                        overwriteAll = true;
                    } else if (answer != ANSWER_YES) {
                        pm.setProgress(img.length);
                        return i > 0;
                    }
                }
                if (pm != null) {
                    pm.setProgress(i);
                }
                byte[] data = null;
                // A fresh per-image monitor is created on each pass, so a cancel affects only the
                // current encoding check.
                MProgressMonitor mpm = createMProgressMonitor();
                try {
                    data = exportModule.doExportImage(img[i], mpm);
                    
                } catch (IOException e) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Cannot export image in ");
                    msg.append(format);
                    msg.append(" format:\n");
                    msg.append(e.toString());
                    JOptionPane.showMessageDialog(
                        getMolPanel(), msg.toString(),
                        format + " export error",
                        JOptionPane.ERROR_MESSAGE
                    );
                }
                // Cancel is checked after encoding, so a cancelled image is neither written nor
                // posted.
                if ((pm != null && pm.isCanceled())
                        || (mpm != null && mpm.isCanceled())) {
                    return false;
                }

                if (data != null) {
                    if (task == TASK_POST) {
                        postData(fileName, data, format);
                    } else if (task == TASK_SAVE) {
                        if (i == 0) {
                            // The panel records the unnumbered name once, before the first write;
                            // ExportImage.modfunc uses that file's folder for the next default
                            // name.
                            getMolPanel().setImageFile(new File(imageFile));
                        }
                        OutputStream os = new FileOutputStream(f);
                        try {
                            os.write(data);
                        } finally {
                            os.close();
                        }
                    }
                }
            }
            
            if (pm != null) {
                pm.setProgress(img.length);
            }
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                getMolPanel(), "Cannot write file " + fileName,
                "Write error",
                JOptionPane.ERROR_MESSAGE
            );
            return false;
        }
    }

    /**
     * Returns ANSWER_YES, ANSWER_ALL or cancelValue, and closing the dialog counts as cancel. With
     * doAll, "All" is index 1, which is buttons.length - 2.
     */
    private static int askOverwrite(File f, boolean doAll, String cancel, int cancelValue) {
        String[] buttons = new String[doAll ? 3 : 2];
        buttons[0] = "Yes";
        if (doAll) {
            buttons[1] = "All";
            buttons[2] = cancel;
        } else {
            buttons[1] = cancel;
        }
        // The initially selected button is buttons[1], which is "All" with doAll and the cancel
        // label otherwise.
        int answer = JOptionPane.showOptionDialog(
                null, "File " + f.getName() + " exists. Overwrite?", 
                "File exists",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                buttons, buttons[1]);
        if (answer == JOptionPane.YES_OPTION) {
            return ANSWER_YES;
        } else if (!doAll) {
            return cancelValue;
        } else {
            // With doAll, index 1 ("All") maps to ANSWER_ALL, while index 2 or -1 from closing the
            // dialog maps to cancelValue.
            return answer == (buttons.length - 2) ? ANSWER_ALL : cancelValue;
        }
    }

    protected ExportImage createExportImage(String imageFile) {
        // Called from ExportImage for each chosen target; the new copy shows its confirmation
        // dialogs before it is returned.
        return new Export2dImage(this, imageFile);
    }

    protected boolean isExportPossible() {
        return !aborted;
    }

}
