package beldetia.marvin.modules;

/**
 * Exports images as binary PPM (P6) files.
 */
public class PpmExport extends EncodingImageExport {

    public PpmExport() {
        // "ppm" is written by hand, not by ImageIO, and holds no alpha.
        super("ppm", true);
    }
}
