/*
 * Runs SaveImageTool end to end. saveImage asks for a file, then shows the options dialog and
 * writes the image. postImage shows only the options dialog, then sends the image to a local
 * ImageServer, and an AppletHost records the URL it is asked to show. Both calls run through async
 * so that the test thread can work the dialogs. The results are read back from the file and from
 * the shown URL.
 */
package beldetia.marvin.swing;

import beldetia.marvin.common.swing.MolPanel;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;
import host.ImageServer;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.marvin.TestSupport.RED;
import static beldetia.marvin.TestSupport.async;
import static beldetia.marvin.TestSupport.chooseFile;
import static beldetia.marvin.TestSupport.count;
import static beldetia.marvin.TestSupport.molecule;
import static beldetia.marvin.TestSupport.press;
import static beldetia.marvin.TestSupport.readImage;
import static beldetia.marvin.TestSupport.waitDialog;
import static beldetia.marvin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaveImageToolTest {

    @TempDir
    File dir;

    @Test
    void savesTheMoleculeAsAnImageFile() throws Exception {
        final MolPanel panel = new MolPanel();
        panel.setFile(new File(dir, "ethanol.mol"));
        // The panel background is expected to fill the image, and appears at the corner as
        // 0xffffff00.
        panel.setBackground(Color.yellow);
        new Frame().add(panel);
        // The lambda returns null so that async takes it as a callable with a result.
        async(() -> {
            new SaveImageTool(panel).saveImage(molecule(), panel.getFile().getPath());
            return null;
        });
        // The name "ethanol", typed without an extension, is expected to become ethanol.png.
        chooseFile("Save Image", "png", new File(dir, "ethanol"));
        // OK with the dialog's defaults gives the 200 by 200 image checked below.
        press(waitDialog("Image Export Options"), "OK");
        BufferedImage image = readImage(new File(dir, "ethanol.png"));
        assertEquals(200, image.getWidth());
        assertEquals(200, image.getHeight());
        assertEquals(0xffffff00, image.getRGB(0, 0));
        assertTrue(count(image, RED) > 0, "the O symbol");
    }

    @Test
    void postsTheImageToTheServer() throws Exception {
        HttpServer server = ImageServer.start(0);
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            final URL save = new URL(base + "/save");
            final URL show = new URL(base + "/show");
            final MolPanel panel = new MolPanel();
            final AppletHost host = new AppletHost(panel);
            async(() -> {
                new SaveImageTool(panel, save, show).postImage(molecule(), "png");
                return null;
            });
            press(waitDialog("Image Export Options"), "OK");
            waitFor(() -> host.getShownURL() != null);
            // The show URL has no query, so the filename and type start one with "?".
            assertEquals(show + "?filename=image1&type=png", host.getShownURL().toString());
            BufferedImage image = ImageIO.read(host.getShownURL());
            assertEquals(200, image.getWidth());
            assertTrue(count(image, RED) > 0, "the O symbol");
        } finally {
            server.stop(0);
        }
    }
}
