package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Abstract <code>ExportImage</code> class, all <code>ExportImage</code> class
 * must extend this.<br>
 * <p>
 * <code>MarvinModule</code> that saves images to file or posts them to a server.
 * </p>
 */
abstract class ExportImage extends MarvinModule implements Runnable {

    /**
     * Task is derived from whether a file name was given. No file name means the image is posted
     * to a server.
     */
    public static final int TASK_SAVE = 0;
    public static final int TASK_POST = 1;

    private SaveImageTool saveImageTool = null;
    private ImageFileFilter fileFilter = null;
    protected String imageFile = null;
    private int task = TASK_SAVE;

    /**
     * Constructor.
     */
    public ExportImage() {
    }

    /**
     * Constructor for creating a new instance.
     *
     * @param exportImage previous ExportImage
     * @param filename full file name (path+filename)
     */
    protected ExportImage(final ExportImage exportImage, final String filename) {
        // The copy shares the tool, filter and task of the module that took the parameters,
        // because the new instance runs on its own thread without modfunc.
        saveImageTool = exportImage.saveImageTool;
        imageFile = filename;
        fileFilter = exportImage.fileFilter;
        task = exportImage.task;
    }

    /**
     * Called if an image will be exported.
     *
     * @param obj expects a Hashtable with the following content
     *             <table>
     *             <tr><td>Key</td><td>Value</td></tr>
     *             <tr><td>"saveImageTool"</td><td>SaveImageTool object which ordered the export</td></tr>
     *             <tr><td>"format"</td><td>image format</td></tr>
     *             <tr><td>"file"</td><td>absolute path of output file</td></tr>
     *             </table>
     * @return the output file name, or null when posting or when obj is not a Hashtable.
     */
    public Object modfunc(Object obj) {
        if (obj instanceof Hashtable) {
            Hashtable ht = (Hashtable)obj;

            saveImageTool = (SaveImageTool)ht.get("saveImageTool");

            String format = (String)ht.get("format");
            String filename = (String)ht.get("file");
            // A missing "file" entry switches to posting and clears imageFile, but the null name
            // is still returned.
            task = (filename != null) ? TASK_SAVE : TASK_POST;
            fileFilter = new ImageFileFilter(format);

            if (task == TASK_POST) {
                imageFile = null;
            } else {
                imageFile = filename;
            }

            return filename;
        }

        return null;
    }

    protected int getTask() {
        return task;
    }

    protected ImageFileFilter getFileFilter() {
        return fileFilter;
    }

    protected SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }

    protected abstract ExportImage createExportImage(final String filename);

    /**
     * @return true if export possible. E.g.: Export may not allowed
     *   by user till first messages dialog.
     */
    protected abstract boolean isExportPossible();

    /**
     * @param filename full or relative path to output image (could be null
     *   in case of posting)
     */
    protected final void saveImage(final String filename) {
        if (task == TASK_POST) {
            URL imageSaveURL  = saveImageTool.getImageSaveURL();
            URL imageShowURL  = saveImageTool.getImageShowURL();
            if (imageSaveURL == null || imageShowURL == null) {
                throw new IllegalArgumentException("CGI URL not specified");
            }
            // When posting, the "file name" holds both server URLs joined by ';'. postData later
            // splits them at the first ';'.
            ExportImage myImage = createExportImage(imageSaveURL.toString() + ";" + imageShowURL.toString());
            if (myImage.isExportPossible()) {
                // Export runs on a new thread. This call returns before any file is written.
                new Thread(myImage).start();
            }
        } else { // task == TASK_SAVE
            ExportImage myImage = createExportImage(filename);
            if (myImage.isExportPossible()) {
                new Thread(myImage).start();
            }
        }
    }

    /**
     * Posts the image to a server.
     *
     * @param url "postURL;showURL"
     * @param imageData byte[] representing the image
     * @param filetype image format
     * @throws IOException thrown when error occurs
     */
    protected final void postData(final String url, final byte[] imageData, final String filetype) throws IOException {
        // Send data
        URL saveURL = new URL(url.substring(0, url.indexOf(";")));
        URLConnection conn = saveURL.openConnection();
        // Output must be enabled before getOutputStream. The raw image bytes are sent as the body
        // without headers or encoding set here.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setAllowUserInteraction(false);

        OutputStream dos = new DataOutputStream(conn.getOutputStream());

        dos.write(imageData);

        dos.close();

        // Get the response
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        // Only the first line of the response is used, taken as the name the server gave the file.
        final String serverFilename = rd.readLine();
        rd.close();

        //
        // The following codes show the result in a browser
        //
        Container appletParent = saveImageTool.getParentContainer();

        // Walks up the container chain to the enclosing Applet. Outside an applet this ends with a
        // NullPointerException.
        while (!(appletParent instanceof Applet)) {
            appletParent = appletParent.getParent();
        }

        // create the URL for showing the posted file
        URL showurl = new URL(url.substring(url.indexOf(";") + 1, url.length())
                + ((url.indexOf("?", url.indexOf(";")) == -1) ? "?" : "&") + "filename=" + serverFilename + "&type=" + filetype);

        ((Applet)appletParent).getAppletContext().showDocument(showurl, "_blank");

        // Strips the query from the stored show URL so later posts do not keep stacking
        // parameters.
        if (saveImageTool.getImageShowURL().toString().indexOf("?") != -1) {
            saveImageTool.setImageShowURL(new URL(showurl.toString().substring(0, showurl.toString().indexOf("?"))));
        }
    }
}
