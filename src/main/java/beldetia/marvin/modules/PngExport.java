package beldetia.marvin.modules;

/**
 * Exports images as PNG files.
 */
public class PngExport extends EncodingImageExport {

    public PngExport() {
        // False: the encoded copy keeps the alpha channel.
        super("png", false);
    }
}
