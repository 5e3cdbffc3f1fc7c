package beldetia.marvin.modules;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Base of the image format modules: encodes an image into the bytes of one file format, through
 * ImageIO, or by hand for binary PPM.
 */
public abstract class EncodingImageExport extends ImageExport {

    private final String format;
    private final boolean opaque;

    /**
     * @param format ImageIO's name of the format, or "ppm"
     * @param opaque whether the format holds no alpha, so that an RGB copy is encoded
     */
    protected EncodingImageExport(String format, boolean opaque) {
        this.format = format;
        this.opaque = opaque;
    }

    public byte[] doExportImage(Object image, MProgressMonitor progress) throws MolExportException {
        Image img = (Image)image;
        // The copy fixes the pixel type for the encoder. A new RGB image starts black, so
        // transparent source pixels come out black in opaque formats. The source must be fully
        // loaded, as a width of -1 makes the constructor throw.
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null),
                opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (format.equals("ppm")) {
                writePpm(copy, out);
            } else if (!ImageIO.write(copy, format, out)) {
                throw new MolExportException("No " + format + " image writer");
            }
        } catch (IOException ex) {
            throw new MolExportException("Cannot encode " + format + " image: " + ex.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Writes a binary PPM (P6): a header with the size and the largest value, then the red,
     * green and blue bytes of each pixel, row by row.
     */
    private static void writePpm(BufferedImage image, ByteArrayOutputStream out) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        // E.g. 300 by 200 pixels gives the header "P6\n300 200\n255\n", then 180000 pixel bytes.
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int rgb = image.getRGB(x, y);
                // write keeps only the low eight bits: 0xFF336699 gives 0x33, 0x66, 0x99.
                out.write(rgb >> 16);
                out.write(rgb >> 8);
                out.write(rgb);
            }
        }
    }
}
