/*
 * Tests the Export2dImage module of the swing package. The module reads a Hashtable holding a
 * SaveImageTool rather than a panel, and a "file" entry chooses between writing files and posting.
 * Each export runs modfunc through async, and failures come back as ExecutionException causes. The
 * tests answer the multiple-file and overwrite questions, then check the numbered files, the empty
 * directory after a refusal, and the URL an AppletHost shows.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.modules.PngExport;
import beldetia.marvin.swing.SaveImageTool;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;
import host.ImageServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.marvin.TestSupport.all;
import static beldetia.marvin.TestSupport.answer;
import static beldetia.marvin.TestSupport.async;
import static beldetia.marvin.TestSupport.images;
import static beldetia.marvin.TestSupport.press;
import static beldetia.marvin.TestSupport.readImage;
import static beldetia.marvin.TestSupport.waitDialog;
import static beldetia.marvin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Export2dImageTest {

    @TempDir
    File dir;

    private static FutureTask export(Object[] images, String file) {
        // A bare JPanel gives a SaveImageTool without save or show URLs.
        return export(new SaveImageTool(new JPanel()), images, file);
    }

    private static FutureTask export(SaveImageTool tool, Object[] images, String file) {
        final Hashtable ht = new Hashtable();
        ht.put("saveImageTool", tool);
        ht.put("format", "png");
        ht.put("images", images);
        ht.put("exportModule", new PngExport());
        // With a file path the images are written. Without one the module posts to the tool's
        // URLs, as postingNeedsTheUrls and the last test show.
        if (file != null) {
            ht.put("file", file);
        }
        return async(() -> new Export2dImage().modfunc(ht));
    }

    @Test
    void writesTheImageFile() throws Exception {
        final File file = new File(dir, "mol.png");
        export(images(1, 30, 20), file.getPath());
        BufferedImage read = readImage(file);
        assertEquals(30, read.getWidth());
        assertEquals(20, read.getHeight());
    }

    @Test
    void severalImagesGoToNumberedFiles() throws Exception {
        // mol01.png and mol02.png exist in advance, so "File exists" is asked. "All" is expected
        // to overwrite both without further questions.
        File second = new File(dir, "mol01.png");
        File third = new File(dir, "mol02.png");
        second.createNewFile();
        third.createNewFile();
        // Twelve images give two-digit numbers, mol00.png to mol11.png.
        export(images(12, 3, 2), new File(dir, "mol.png").getPath());
        answer("Save multiple image files?", "Yes");
        answer("File exists", "All");
        final File last = new File(dir, "mol11.png");
        readImage(last);
        for (int i = 0; i < 12; ++i) {
            // Rebuilds each name with a leading zero below 10, and expects image i to carry i in
            // the RGB of its first pixel.
            File f = new File(dir, "mol" + (i < 10 ? "0" : "") + i + ".png");
            assertEquals(i, ImageIO.read(f).getRGB(0, 0) & 0xffffff, f.getName());
        }
    }

    @Test
    void declinedNumberedFilesWriteNothing() throws Exception {
        // The name mol1 already ends in a digit, so the message expects a hyphen before the
        // number: mol1-00.png to mol1-11.png.
        FutureTask done = export(images(12, 3, 2), new File(dir, "mol1.png").getPath());
        JOptionPane pane = (JOptionPane)all(waitDialog("Save multiple image files?"), JOptionPane.class).get(0);
        assertEquals("You are saving an animation into multiple image files:\nmol1-00.png\n...\nmol1-11.png"
                + "\n\nDo you want to continue?", pane.getMessage());
        press(waitDialog("Save multiple image files?"), "No");
        done.get(20, TimeUnit.SECONDS);
        // Gives any late write time to appear before the directory is checked empty.
        Thread.sleep(500);
        assertEquals(0, dir.list().length);
    }

    @Test
    void postingNeedsTheUrls() {
        final FutureTask done = export(images(1, 3, 2), null);
        ExecutionException ex = assertThrows(ExecutionException.class, () -> done.get(20, TimeUnit.SECONDS));
        // With neither a file nor URLs, the call fails, and its cause carries this message.
        assertEquals("CGI URL not specified", ex.getCause().getMessage());
    }

    @Test
    void postsEachOfSeveralImagesWhenOnlyTheSaveUrlHasAQuery() throws Exception {
        HttpServer server = ImageServer.start(0);
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            JPanel panel = new JPanel();
            final AppletHost host = new AppletHost(panel);
            // The save URL's query from=test is not carried to the show URL, which starts its own
            // query with "?".
            export(new SaveImageTool(panel, new URL(base + "/save?from=test"), new URL(base + "/show")),
                    images(2, 3, 2), null);
            answer("Save multiple image files?", "Yes");
            waitFor(() -> host.getShownURL() != null && host.getShownURL().toString().indexOf("image2") >= 0);
            assertEquals(base + "/show?filename=image2&type=png", host.getShownURL().toString());
            assertEquals(1, ImageIO.read(host.getShownURL()).getRGB(0, 0) & 0xffffff);
        } finally {
            server.stop(0);
        }
    }
}
