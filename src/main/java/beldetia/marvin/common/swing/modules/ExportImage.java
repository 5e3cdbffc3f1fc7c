/*
 * Base of image-export modules: modfunc turns a Hashtable request into a task (save or post), a
 * format file filter and a default file name taken from the panel. saveImage is the entry point
 * subclasses call after modfunc. Posting builds a target from the panel's two URLs and starts a
 * subclass copy on a thread. Saving schedules a one-shot timer whose actionPerformed shows the
 * save chooser until a copy accepts the file or the user cancels. postData sends encoded bytes to
 * the save URL, reads back a name and opens the show URL in a new window through the enclosing
 * applet.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.Timer;

abstract class ExportImage extends MarvinModule implements ActionListener, Runnable {
    public static final int TASK_SAVE = 0;
    public static final int TASK_POST = 1;

    private MolPanel molPanel = null;
    private ImageFileFilter fileFilter = null;
    /**
     * For saving, a local path; for posting, "saveURL;showURL", which postData splits at the first
     * semicolon.
     */
    protected String imageFile = null;
    private File currentDirectory = null;
    private int task = TASK_SAVE;

    public ExportImage() {
        try {
            // If reading the property is refused, currentDirectory stays null and the chooser
            // opens at its own default folder.
            currentDirectory = new File(System.getProperty("user.dir"));
        } catch (SecurityException e) {
            ;
        }
    }

    /**
     * Copies props from parent to this.
     *
     * @param imageFile output file path/url
     */
    protected ExportImage(ExportImage parent, String imageFile) {
        molPanel = parent.molPanel;
        this.imageFile = imageFile;
        currentDirectory = parent.currentDirectory;
        fileFilter = parent.fileFilter;
        task = parent.task;
    }

    /**
     * The "task" entry must be "save" or "post"; any other value throws. The default name takes
     * the image file's folder and the molecule file's name, e.g. "/out/old.png" and
     * "/data/mol.xyz" give "/out/mol.xyz".
     */
    public Object modfunc(Object data) {
        if (data instanceof Hashtable) {
            Hashtable h = (Hashtable)data;
            molPanel = (MolPanel)h.get("molPanel");
            String format = (String)h.get("format");

            String taskName = (String)h.get("task");
            if (taskName.equals("save")) {
                task = ExportImage.TASK_SAVE;
            } else if (taskName.equals("post")) {
                task = ExportImage.TASK_POST;
            } else {
                throw new IllegalArgumentException("Unknown image export task "
                                                   + '"' + taskName + '"');
            }

            fileFilter = new ImageFileFilter(format);

            if (task == TASK_POST) {
                imageFile = null;
            } else {
                File imagef = molPanel.getImageFile();
                File molf = molPanel.getFile();
                File initf = null;

                if (imagef == null) {
                    initf = molf;
                } else if (molf != null) {
                    initf = new File(imagef.getParent(), molf.getName());
                } else {
                    initf = imagef;
                }

                if (initf != null) {
                    // Only the first element of the split is used, so any options part is left out
                    // of the suggested name.
                    String path = MFileFormatUtil.splitFileAndOptions(initf.getPath())[0];
                    String knownExtension = MFileFormatUtil.getKnownExtension(path);
                    String extension = fileFilter.getExtension();
                    // replace an existing extension, otherwise append one
                    if (knownExtension != null) {
                        int doti = path.lastIndexOf('.');
                        imageFile = path.substring(0, doti + 1) + extension;
                    } else {
                        imageFile = path + "." + extension;
                    }
                    updateDirectory(initf);
                }
            }
        }
        return null;
    }

    protected int getTask() {
        return task;
    }

    protected ImageFileFilter getFileFilter() {
        return fileFilter;
    }

    protected MolPanel getMolPanel() {
        return molPanel;
    }

    /**
     * The chooser opens in currentDirectory with this format's filter selected and the default
     * name filled in.
     */
    private JFileChooser createFileChooser(boolean askFile) {
        File dir = currentDirectory;
        JFileChooser chooser = (dir != null ? new JFileChooser(dir) : new JFileChooser());

        chooser.addChoosableFileFilter(fileFilter);
        chooser.setFileFilter(fileFilter);
        if (imageFile != null) {
            chooser.setSelectedFile(new File(imageFile));
        }
        return chooser;
    }

    /**
     * Remembers the folder for the next chooser: a directory itself, or a file's parent when it
     * has one.
     */
    private void updateDirectory(File initf) {
        if (initf != null) {
            if (initf.isDirectory()) {
                currentDirectory = initf;
            } else {
                String parent = initf.getParent();
                if (parent != null) {
                    currentDirectory = new File(parent);
                }
            }
        }
    }

    /**
     * Only the Timer from saveImage triggers this. Each pass shows the chooser; a cancel or no
     * file ends the loop, and a copy whose isExportPossible is false leads to another pass.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof Timer) {
            while (true) {
                File fl = null;
                JFileChooser chooser = createFileChooser(true);

                if (chooser.showSaveDialog(molPanel) == JFileChooser.APPROVE_OPTION) {
                    fl = chooser.getSelectedFile();
                    if (fl != null) {
                        updateDirectory(fl);
                        String fstr = fl.getName().toLowerCase();
                        int doti = fstr.lastIndexOf('.');
                        String ext = (doti != -1 ? fstr.substring(doti+1) : null);                        
                        // The extension is added only while this format's filter is still selected
                        // and the name has no dot, e.g. "pic" becomes "pic.png".
                        if (chooser.getFileFilter() == fileFilter && ext == null) {
                            String suffix = fileFilter.getExtension();
                            String p = fl.getPath();
                            fl = new File(p + "." + suffix);
                        }  
                        ExportImage thread = createExportImage(fl.getPath());
                        if (thread.isExportPossible()) {
                            new Thread(thread).start();
                            break;
                        } 
                    }
                }
                if (fl == null) {
                    break;  
                }
            }
        }
    }

    protected abstract ExportImage createExportImage(String imageFile);

    protected abstract boolean isExportPossible();
    
    public abstract void run();

    /**
     * Posting needs both URLs or throws; saving waits 20 ms on a non-repeating Swing timer and
     * then opens the chooser on the event thread via actionPerformed.
     */
    protected final void saveImage() {
        if (task == TASK_POST) {
            URL saveURL = molPanel.getImageSaveURL();
            URL showURL = molPanel.getImageShowURL();
            if (saveURL == null || showURL == null) {
                throw new IllegalArgumentException("CGI URL not specified");
            }
            ExportImage s = createExportImage(
                    saveURL.toString() + ";" + showURL.toString());
            if (s.isExportPossible()) {
                new Thread(s).start();
            }
        } else {
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        }
    }
    
    /**
     * The body goes to the part before the first semicolon, and the server's first response line
     * is used as the stored file name.
     */
    protected final void postData(String imageFile, byte[] data, String format)
                                                           throws IOException {
        URL url = new URL(imageFile.substring(0, imageFile.indexOf(";")));
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setAllowUserInteraction(false);
        DataOutputStream o = new DataOutputStream(conn.getOutputStream());

        o.write(data);
        o.close();

        BufferedReader in = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
        String nname = in.readLine();
        in.close();

        Component comp = molPanel;
        // Walks up the parents until an Applet is found, so the panel must sit inside an applet.
        while (!(comp instanceof Applet)) {
            comp = comp.getParent();
        }

        String sname = imageFile.substring(imageFile.indexOf(";") + 1,
                                           imageFile.length());

        // A show URL S without "?" becomes S?filename=n&type=f; one that already has a query gets
        // "&filename=...".
        URL u = new URL(sname + (sname.indexOf("?") == -1 ? "?" : "&")
                        + "filename=" + nname
                        + "&type=" + format);

        ((Applet)comp).getAppletContext().showDocument(u, "_blank");

        // If the stored show URL has a query, it is replaced by the part of u before its first
        // "?", which drops that query.
        if (molPanel.getImageShowURL().toString().indexOf("?") != -1) {
            molPanel.setImageShowURL(
                        new URL(u.toString().substring(0, u.toString().indexOf("?"))));
        }
    }

}
