/*
 * Tests the image format modules. CreateImage, used as a CallbackIface, builds an image filled
 * with one ARGB colour. Each export module loaded by class name through MarvinModule.load must be
 * the class that MFileFormatUtil.createExportModule gives for its format name. Its doExportImage
 * bytes must then decode through ImageIO to the same size and pixels. The PPM output is checked
 * byte by byte, and an unknown format yields a null module or an exception.
 */
package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FormatModulesTest {

    /**
     * A 40 by 30 opaque blue image with one red pixel at (1, 2). A format that swapped axes or
     * colour channels would fail on that pixel.
     */
    private static BufferedImage image() {
        CallbackIface create = (CallbackIface)MarvinModule.load("CreateImage", null);
        BufferedImage image = (BufferedImage)create.callback(null, new Object[] {new Dimension(40, 30), new Integer(0xff0000ff)});
        image.setRGB(1, 2, 0xffff0000);
        return image;
    }

    @Test
    void createImageFillsWithTheColourAndAlpha() {
        CallbackIface create = new CreateImage();
        // The alpha 0x80 of the fill colour is expected unchanged in all six pixels.
        BufferedImage image = (BufferedImage)create.callback(null, new Object[] {new Dimension(3, 2), new Integer(0x80ff0000)});
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] pixels = image.getRGB(0, 0, 3, 2, null, 0, 3);
        int[] expected = new int[6];
        Arrays.fill(expected, 0x80ff0000);
        assertArrayEquals(expected, pixels);
    }

    @Test
    void eachFormatModuleEncodesTheImage() throws Exception {
        String[][] modules = {{"png", "PngExport"}, {"jpeg", "JpegExport"}, {"gif", "GifExport"}, {"msbmp", "MsbmpExport"}};
        for (int i = 0; i < modules.length; ++i) {
            ImageExport byName = (ImageExport)MarvinModule.load(modules[i][1], null);
            assertEquals(byName.getClass(), MFileFormatUtil.createExportModule(modules[i][0]).getClass());
            byte[] bytes = byName.doExportImage(image(), null);
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes));
            assertEquals(40, read.getWidth(), modules[i][0]);
            assertEquals(30, read.getHeight(), modules[i][0]);
            // JPEG is lossy, so only its size is checked, not exact pixels.
            if (!modules[i][0].equals("jpeg")) {
                assertEquals(0xffff0000, read.getRGB(1, 2), modules[i][0]);
                assertEquals(0xff0000ff, read.getRGB(0, 0), modules[i][0]);
            }
        }
    }

    @Test
    void ppmIsBinaryP6() throws Exception {
        byte[] bytes = ((ImageExport)MFileFormatUtil.createExportModule("ppm")).doExportImage(image(), null);
        // Binary P6 header: magic, width and height, maximum value. Three bytes per pixel with no
        // alpha follow, which gives 14 + 40 * 30 * 3 = 3614 bytes.
        String header = "P6\n40 30\n255\n";
        assertEquals(header, new String(bytes, 0, header.length(), "US-ASCII"));
        assertEquals(header.length() + 40 * 30 * 3, bytes.length);
        // Pixel (x 1, y 2) starts (2 * 40 + 1) * 3 = 243 bytes after the header.
        int red = header.length() + (2 * 40 + 1) * 3;
        assertArrayEquals(new byte[] {(byte)0xff, 0, 0}, Arrays.copyOfRange(bytes, red, red + 3));
        // The first pixel, right after the header, is the blue fill.
        assertArrayEquals(new byte[] {0, 0, (byte)0xff}, Arrays.copyOfRange(bytes, header.length(), header.length() + 3));
    }

    @Test
    void unknownFormatHasNoModule() {
        // An unknown module class name loads as null, while an unknown format name throws with the
        // quoted name.
        assertNull(MarvinModule.load("TiffExport", null));
        MolExportException ex = assertThrows(MolExportException.class, () -> MFileFormatUtil.createExportModule("tiff"));
        assertEquals("No export module for format \"tiff\"", ex.getMessage());
    }
}
