/*
 * Tests the Export2dImage module of the common swing package through its two tasks, "save" and
 * "post". Each test builds the Hashtable that modfunc reads, then answers the chooser and question
 * dialogs the module opens. The save tests check the PNG files written into the per-test TempDir
 * directory and the image file the MolPanel remembers afterwards. The post tests run against a
 * local ImageServer and read back the URL that an AppletHost was asked to show. From that URL they
 * fetch the posted image itself.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.PngExport;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;
import host.ImageServer;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.marvin.TestSupport.answer;
import static beldetia.marvin.TestSupport.async;
import static beldetia.marvin.TestSupport.chooseFile;
import static beldetia.marvin.TestSupport.edt;
import static beldetia.marvin.TestSupport.find;
import static beldetia.marvin.TestSupport.images;
import static beldetia.marvin.TestSupport.readImage;
import static beldetia.marvin.TestSupport.waitDialog;
import static beldetia.marvin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Export2dImageTest {

    @TempDir
    File dir;

    /**
     * Puts the panel, the format "png", the task name, the image array and a PngExport module
     * under the keys the module is driven by in every test here. The raw Hashtable matches the
     * parameter type modfunc takes.
     */
    private static Hashtable task(MolPanel panel, String task, Object[] images) {
        Hashtable ht = new Hashtable();
        ht.put("molPanel", panel);
        ht.put("format", "png");
        ht.put("task", task);
        ht.put("images", images);
        ht.put("exportModule", new PngExport());
        return ht;
    }

    /**
     * The molecule file a.mol gives the chooser its proposed name. With no earlier image file, the
     * proposal becomes a.png in the same folder. The panel is also put in a Frame so that it sits
     * in a window.
     */
    private MolPanel panel() {
        MolPanel panel = new MolPanel();
        panel.setFile(new File(dir, "a.mol"));
        new Frame().add(panel);
        return panel;
    }

    /**
     * @return the name of the file that the showing chooser proposes
     */
    private static File proposed() throws Exception {
        final JFileChooser chooser = (JFileChooser)find(waitDialog("Save"), JFileChooser.class, null);
        // The one-element array carries the chooser's selection out of the lambda run on the event
        // dispatch thread, because a lambda can only assign to captured arrays, not to captured
        // locals.
        final File[] file = new File[1];
        edt(() -> file[0] = chooser.getSelectedFile());
        return file[0];
    }

    @Test
    void savesThroughItsOwnChooser() throws Exception {
        MolPanel panel = panel();
        // modfunc is called on the test thread, and proposed() then waits for the Save dialog. So
        // this save call must return while the chooser is still unanswered.
        new Export2dImage().modfunc(task(panel, "save", images(1, 30, 20)));
        File file = new File(dir, "a.png");
        assertEquals(file, proposed());
        chooseFile("Save", "png", file);
        assertEquals(30, readImage(file).getWidth());
        // Polled rather than asserted once, since the panel's image file is only expected to
        // change after the write.
        waitFor(() -> file.equals(panel.getImageFile()));
    }

    @Test
    void overwriteNoShowsTheChooserAgain() throws Exception {
        File images = new File(dir, "images");
        images.mkdir();
        MolPanel panel = panel();
        // The earlier image file images/old.png sets the folder of the proposal, while a.mol still
        // gives the name. The chooser therefore proposes images/a.png rather than a.png beside the
        // molecule.
        panel.setImageFile(new File(images, "old.png"));
        File existing = new File(images, "a.png");
        // An empty file at the proposed path makes the module ask "File exists".
        existing.createNewFile();
        new Export2dImage().modfunc(task(panel, "save", images(1, 30, 20)));
        assertEquals(existing, proposed());
        chooseFile("Save", "png", existing);
        // Answering No brings the chooser back. The name "b", typed without an extension, becomes
        // b.png. The existing file keeps its zero length, so it was not written.
        answer("File exists", "No");
        chooseFile("Save", "png", new File(images, "b"));
        assertEquals(20, readImage(new File(images, "b.png")).getHeight());
        assertEquals(0, existing.length());
    }

    @Test
    void severalImagesGoToNumberedFiles() throws Exception {
        // Two 3 by 2 images saved as c.png go to c0.png and c1.png, with the index put before the
        // extension. The assertions expect each image's pixel at (0, 0) to carry its own index.
        new Export2dImage().modfunc(task(panel(), "save", images(2, 3, 2)));
        chooseFile("Save", "png", new File(dir, "c.png"));
        answer("Save multiple image files?", "Yes");
        // Masking with 0xffffff drops the alpha byte, so only the RGB value, 0 or 1, is compared.
        assertEquals(0, readImage(new File(dir, "c0.png")).getRGB(0, 0) & 0xffffff);
        assertEquals(1, readImage(new File(dir, "c1.png")).getRGB(0, 0) & 0xffffff);
    }

    @Test
    void unknownTaskFails() {
        // Any task name other than "save" or "post" is rejected, and the message quotes the name
        // it got.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> new Export2dImage().modfunc(task(panel(), "print", images(1, 3, 2))));
        assertEquals("Unknown image export task \"print\"", ex.getMessage());
    }

    @Test
    void postsToThePanelsUrls() throws Exception {
        // Port 0 lets the system choose a free port, and the base URL is then built from the port
        // actually bound.
        HttpServer server = ImageServer.start(0);
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            MolPanel panel = new MolPanel();
            panel.setImageSaveURL(new URL(base + "/save"));
            panel.setImageShowURL(new URL(base + "/show?from=test"));
            final AppletHost host = new AppletHost(panel);
            new Export2dImage().modfunc(task(panel, "post", images(1, 30, 20)));
            waitFor(() -> host.getShownURL() != null);
            // The show URL already has the query from=test, so filename and type are joined to it
            // with "&". The first posted image is named image1.
            assertEquals(base + "/show?from=test&filename=image1&type=png", host.getShownURL().toString());
            assertEquals(30, ImageIO.read(host.getShownURL()).getWidth());
            // After posting, the panel's show URL is expected to lose its query, going from
            // "/show?from=test" to "/show".
            waitFor(() -> panel.getImageShowURL().toString().equals(base + "/show"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void postsEachOfSeveralImagesWhenOnlyTheSaveUrlHasAQuery() throws Exception {
        HttpServer server = ImageServer.start(0);
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            final MolPanel panel = new MolPanel();
            panel.setImageSaveURL(new URL(base + "/save?from=test"));
            panel.setImageShowURL(new URL(base + "/show"));
            final AppletHost host = new AppletHost(panel);
            // Run through async so that the test thread stays free to answer the multiple-files
            // question.
            async(() -> new Export2dImage().modfunc(task(panel, "post", images(2, 3, 2))));
            answer("Save multiple image files?", "Yes");
            // Waits for the second image's URL specifically, as image1 is shown first.
            waitFor(() -> host.getShownURL() != null && host.getShownURL().toString().indexOf("image2") >= 0);
            // The from=test query sits on the save URL only and does not appear in the show URL,
            // which starts its own query with "?".
            assertEquals(base + "/show?filename=image2&type=png", host.getShownURL().toString());
            assertEquals(1, ImageIO.read(host.getShownURL()).getRGB(0, 0) & 0xffffff);
        } finally {
            server.stop(0);
        }
    }
}
