/*
 * Tests the save-image chooser by driving its callbacks and then working its dialog while the
 * "show" call runs as a future. The helper gives the chooser a panel whose file lies in the
 * temporary folder, so the dialog should open in that folder. Each test ends by reading the
 * future: a {path, format} pair after a choice, or null after Cancel.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ImageFileFilter;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.marvin.TestSupport.answer;
import static beldetia.marvin.TestSupport.async;
import static beldetia.marvin.TestSupport.chooseFile;
import static beldetia.marvin.TestSupport.edt;
import static beldetia.marvin.TestSupport.find;
import static beldetia.marvin.TestSupport.press;
import static beldetia.marvin.TestSupport.waitDialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SaveImageFileChooseTest {

    @TempDir
    File dir;

    private FutureTask show(String format) {
        MolPanel panel = new MolPanel();
        panel.setFile(new File(dir, "ethanol.mol"));
        // Adding the panel to a Frame gives it a window ancestor for the dialog's parent.
        new Frame().add(panel);
        final SaveImageFileChoose choose = new SaveImageFileChoose();
        choose.callback("setParentComponent", panel);
        choose.callback("setFormat", format);
        // The arguments are the image type and the suggested file name.
        return async(() -> choose.callback("show", new Object[] {new Integer(BufferedImage.TYPE_INT_ARGB), "ethanol.mol"}));
    }

    @Test
    void choosesAFileInThePanelsFolder() throws Exception {
        FutureTask result = show("jpeg");
        final JFileChooser chooser = (JFileChooser)find(waitDialog("Save Image"), JFileChooser.class, null);
        final String[] seen = new String[2];
        // The chooser's state is read on the event dispatch thread and passed out through the
        // array.
        edt(() -> {
            seen[0] = chooser.getCurrentDirectory().getPath();
            seen[1] = chooser.getSelectedFile().getName();
        });
        assertEquals(dir.getPath(), seen[0]);
        // Format "jpeg" gives the name "ethanol.jpg": the panel file's extension is swapped for
        // jpg.
        assertEquals("ethanol.jpg", seen[1]);
        String descriptions = "";
        FileFilter[] filters = chooser.getChoosableFileFilters();
        for (int i = 0; i < filters.length; ++i) {
            descriptions += filters[i].getDescription() + ";";
        }
        assertEquals("All Files;Portable Network Graphics files (*.png);JPEG files (*.jpeg *.jpg);"
                + "GIF files (*.gif);MS BMP files (*.bmp);PPM files (*.ppm);", descriptions);
        // The name "ethanol" picked under the png filter comes back as ethanol.png with format
        // png.
        chooseFile("Save Image", "png", new File(dir, "ethanol"));
        assertArrayEquals(new String[] {new File(dir, "ethanol.png").getPath(), "png"},
                (String[])result.get(20, TimeUnit.SECONDS));
    }

    @Test
    void knownExtensionWinsAndOverwriteIsAsked() throws Exception {
        File existing = new File(dir, "a.png");
        existing.createNewFile();
        FutureTask result = show("jpeg");
        chooseFile("Save Image", "jpeg", existing);
        // Answering No brings the chooser back, so the same file is picked a second time.
        answer("File exists", "No");
        chooseFile("Save Image", "jpeg", existing);
        answer("File exists", "Yes");
        // The existing ".png" name overrides the jpeg filter, so the format is png.
        assertArrayEquals(new String[] {existing.getPath(), "png"}, (String[])result.get(20, TimeUnit.SECONDS));
    }

    @Test
    void formatsWithoutAFilter() throws Exception {
        assertEquals("TIFF files (*.tiff)", new ImageFileFilter("tiff").getDescription());
        // "svg" is asked for although the chooser's filter list has no svg entry.
        FutureTask result = show("svg");
        press(waitDialog("Save Image"), "Cancel");
        assertNull(result.get(20, TimeUnit.SECONDS));
    }
}
