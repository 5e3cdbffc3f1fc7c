package beldetia.marvin.modules;

/**
 * Exports images as MS BMP files.
 */
public class MsbmpExport extends EncodingImageExport {

    public MsbmpExport() {
        // ImageIO's format name is "bmp"; the module's name keeps "msbmp".
        super("bmp", true);
    }
}
