/*
 * Tests the ImageExportOptsDialog module of the common swing package. open() calls modfunc with an
 * Object array on another thread, and the test edits the dialog's text fields and presses OK or
 * Cancel. It then reads the image array returned by that call and the settings the module answers
 * when asked by name.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.PngExport;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static beldetia.marvin.TestSupport.all;
import static beldetia.marvin.TestSupport.async;
import static beldetia.marvin.TestSupport.press;
import static beldetia.marvin.TestSupport.text;
import static beldetia.marvin.TestSupport.type;
import static beldetia.marvin.TestSupport.waitDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageExportOptsDialogTest {

    private static FutureTask open(final ImageExportOptsDialog module) {
        final MolPanel panel = new MolPanel();
        new Frame().add(panel);
        // The array is the initial image size, a number, the background colour, the panel, the
        // format name and an Integer. The assertions below check the result against the 200 by 200
        // size and cyan.
        return async(() -> module.modfunc(new Object[] {new Dimension(200, 200), new Double(28),
                Color.cyan, panel, "png", new Integer(72)}));
    }

    private static JTextField field(Dialog dialog, int index) {
        // Index 0 is the scale field and index 2 the width field, as the assertions that type into
        // them show.
        return (JTextField)all(dialog, JTextField.class).get(index);
    }

    @Test
    void widthSetsTheScaleAndThePanelsImages() throws Exception {
        ImageExportOptsDialog module = new ImageExportOptsDialog();
        FutureTask result = open(module);
        Dialog dialog = waitDialog("Image Export Options");
        // Typing a width of 300 into a 200 wide image sets the scale to 300 / 200 = 1.5. The
        // square size keeps the height equal at 300.
        type(module, field(dialog, 2), "300");
        assertEquals("1.5", text(field(dialog, 0)));
        press(dialog, "OK");
        BufferedImage image = (BufferedImage)((Object[])result.get(20, TimeUnit.SECONDS))[0];
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        // The returned image is filled with the background given to modfunc, here cyan.
        assertEquals(Color.cyan.getRGB(), image.getRGB(0, 0));
        assertEquals(new Double(1.5), module.modfunc("getMag"));
        assertEquals(Color.cyan, module.modfunc("getBackground"));
        assertEquals(new Dimension(300, 300), module.modfunc("getImageSize"));
        assertTrue(module.modfunc("createExportModule") instanceof PngExport);
    }

    @Test
    void cancelGivesNullAndTheOldScale() throws Exception {
        ImageExportOptsDialog module = new ImageExportOptsDialog();
        FutureTask result = open(module);
        Dialog dialog = waitDialog("Image Export Options");
        type(module, field(dialog, 0), "2");
        press(dialog, "Cancel");
        // Cancel makes modfunc return null, and the scale stays at 1 although 2 had been typed.
        assertNull(result.get(20, TimeUnit.SECONDS));
        assertEquals(new Double(1), module.modfunc("getMag"));
    }
}
