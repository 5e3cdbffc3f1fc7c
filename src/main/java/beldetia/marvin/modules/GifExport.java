package beldetia.marvin.modules;

/**
 * Exports images as GIF files.
 */
public class GifExport extends EncodingImageExport {

    public GifExport() {
        // False: the encoded copy keeps the alpha channel.
        super("gif", false);
    }
}
