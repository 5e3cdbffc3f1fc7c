/*
 * Tests the ImageExportOptsDialog module of the swing package. open() calls modfunc on another
 * thread with a SaveImageTool inside a given window. The test reads and types into the four text
 * fields, presses OK or Cancel, and then checks the returned images and the settings the module
 * reports by name. Invalid input and dialogs over a non-Frame owner are covered too. A subclass
 * adds the alpha and compression panels, whose choices are checked both after OK and after a
 * Cancel on the same module.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.modules.PngExport;
import beldetia.marvin.swing.SaveImageTool;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static beldetia.marvin.TestSupport.all;
import static beldetia.marvin.TestSupport.answer;
import static beldetia.marvin.TestSupport.async;
import static beldetia.marvin.TestSupport.edt;
import static beldetia.marvin.TestSupport.find;
import static beldetia.marvin.TestSupport.press;
import static beldetia.marvin.TestSupport.text;
import static beldetia.marvin.TestSupport.type;
import static beldetia.marvin.TestSupport.waitDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageExportOptsDialogTest {

    private static final String TITLE = "Image Export Options";

    private static FutureTask open(final ImageExportOptsDialog module) {
        return open(module, new Frame());
    }

    /**
     * The window is any Container; the panel only needs to sit inside it. The array passes a
     * SaveImageTool where the common package passed a panel, and asks for TYPE_INT_ARGB images.
     */
    private static FutureTask open(final ImageExportOptsDialog module, Container window) {
        JPanel panel = new JPanel();
        window.add(panel);
        final SaveImageTool tool = new SaveImageTool(panel);
        return async(() -> module.modfunc(new Object[] {new Dimension(200, 200), new Double(28),
                Color.white, tool, "png", new Integer(BufferedImage.TYPE_INT_ARGB)}));
    }

    private static JTextField[] fields(Dialog dialog) {
        // Four fields, in the order that all() returns them: scale, the second number, width and
        // height, as the first test's assertions show.
        return (JTextField[])all(dialog, JTextField.class).toArray(new JTextField[4]);
    }

    @Test
    void widthSetsTheScaleAndTheImages() throws Exception {
        ImageExportOptsDialog module = new ImageExportOptsDialog();
        FutureTask result = open(module);
        Dialog dialog = waitDialog(TITLE);
        JTextField[] f = fields(dialog);
        assertEquals("1.0", text(f[0]));
        assertEquals("28.0", text(f[1]));
        assertEquals("200", text(f[2]));
        assertEquals("200", text(f[3]));
        // A width of 400 on a 200 by 200 image sets the height to 400 and the scale to 400 / 200 =
        // 2.0. The second field stays 28.0.
        type(module, f[2], "400");
        assertEquals("400", text(f[3]));
        assertEquals("2.0", text(f[0]));
        press(dialog, "OK");
        Object[] images = (Object[])result.get(20, TimeUnit.SECONDS);
        BufferedImage image = (BufferedImage)images[0];
        assertEquals(400, image.getWidth());
        assertEquals(400, image.getHeight());
        // The white background is opaque, as isTransparent also reports.
        assertEquals(0xffffffff, image.getRGB(0, 0));
        assertEquals(new Double(2), module.modfunc("getMag"));
        assertEquals(Color.white, module.modfunc("getBackground"));
        assertEquals(Boolean.FALSE, module.modfunc("isTransparent"));
        assertEquals(new Dimension(400, 400), module.modfunc("getImageSize"));
        assertTrue(module.modfunc("createExportModule") instanceof PngExport);
    }

    @Test
    void opensOverAWindowThatIsNoFrame() throws Exception {
        // A Dialog with no owner serves as the window, so the module has to open without a Frame
        // above it.
        FutureTask result = open(new ImageExportOptsDialog(), new Dialog((Frame)null));
        press(waitDialog(TITLE), "OK");
        assertEquals(200, ((BufferedImage)((Object[])result.get(20, TimeUnit.SECONDS))[0]).getWidth());
    }

    @Test
    void badValueIsPutBackAndStopsOneOk() throws Exception {
        ImageExportOptsDialog module = new ImageExportOptsDialog();
        FutureTask result = open(module);
        Dialog dialog = waitDialog(TITLE);
        JTextField[] f = fields(dialog);
        // "abc" is not a number. An "Invalid value" message appears, and the width field goes back
        // to 200.
        type(module, f[2], "abc");
        answer("Invalid value", "OK");
        assertEquals("200", text(f[2]));
        // This OK after the invalid entry leaves the dialog open; only the next OK closes it, with
        // the width still 200.
        press(dialog, "OK");
        edt(() -> { }); // the press is done
        assertTrue(dialog.isShowing());
        press(dialog, "OK");
        assertEquals(200, ((BufferedImage)((Object[])result.get(20, TimeUnit.SECONDS))[0]).getWidth());
    }

    @Test
    void cancelGivesNullAndTheOldSettings() throws Exception {
        ImageExportOptsDialog module = new ImageExportOptsDialog();
        FutureTask result = open(module);
        Dialog dialog = waitDialog(TITLE);
        // A scale of 3 is typed and then cancelled, so the result is null and getMag stays 1.
        type(module, fields(dialog)[0], "3");
        press(dialog, "Cancel");
        assertNull(result.get(20, TimeUnit.SECONDS));
        assertEquals(new Double(1), module.modfunc("getMag"));
    }

    /**
     * The dialog of a format with alpha and compression, subclassed as ImageExportOptsDialog's
     * Javadoc says.
     */
    static class AlphaDialog extends ImageExportOptsDialog {
        /**
         * Each increment of gridy puts the next panel in its own row under the ones before it.
         * Each panel's constraints are set as it is added to the dialog.
         */
        protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
            ++gbc.gridy;
            gbl.setConstraints(addAlphaPanel(dialog), gbc);
            ++gbc.gridy;
            gbl.setConstraints(addCompressionLevelPanel(dialog), gbc);
            ++gbc.gridy;
            gbl.setConstraints(addCompressionCheckBox(dialog), gbc);
        }

        protected boolean isAlphaSupported() {
            return true;
        }
    }

    @Test
    void alphaAndCompressionPanels() throws Exception {
        final AlphaDialog module = new AlphaDialog();
        FutureTask result = open(module);
        final Dialog dialog = waitDialog(TITLE);
        // "Transparent" starts disabled, and ticking the "Use" box enables it.
        final JRadioButton transparent = (JRadioButton)find(dialog, JRadioButton.class, "Transparent");
        assertFalse(transparent.isEnabled());
        // The controls are changed on the event dispatch thread through edt.
        edt(() -> {
            ((JCheckBox)find(dialog, JCheckBox.class, "Use")).setSelected(true);
            ((JComboBox)all(dialog, JComboBox.class).get(0)).setSelectedIndex(5);
            ((JCheckBox)find(dialog, JCheckBox.class, "Compression")).setSelected(true);
        });
        assertTrue(transparent.isEnabled());
        press(dialog, "OK");
        BufferedImage image = (BufferedImage)((Object[])result.get(20, TimeUnit.SECONDS))[0];
        // Transparent gives the corner and the background alpha 0. The combo index 5 becomes
        // compressionLevel, and the checkbox becomes compressionEnabled.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertEquals(0, ((Color)module.modfunc("getBackground")).getAlpha());
        assertEquals(Boolean.TRUE, module.modfunc("isTransparent"));
        assertEquals(5, module.compressionLevel);
        assertTrue(module.compressionEnabled);

        // The same module is opened again. Opaque, index 2 and an unticked box are chosen, then
        // cancelled, so the level, the flag and the transparent background all stay as the
        // previous OK left them.
        result = open(module);
        final Dialog again = waitDialog(TITLE);
        edt(() -> {
            ((JRadioButton)find(again, JRadioButton.class, "Opaque")).setSelected(true);
            ((JComboBox)all(again, JComboBox.class).get(0)).setSelectedIndex(2);
            ((JCheckBox)find(again, JCheckBox.class, "Compression")).setSelected(false);
        });
        press(again, "Cancel");
        assertNull(result.get(20, TimeUnit.SECONDS));
        assertEquals(5, module.compressionLevel);
        assertTrue(module.compressionEnabled);
        assertEquals(0, ((Color)module.modfunc("getBackground")).getAlpha());
    }
}
