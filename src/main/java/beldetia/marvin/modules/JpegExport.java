package beldetia.marvin.modules;

/**
 * Exports images as JPEG files.
 */
public class JpegExport extends EncodingImageExport {

    public JpegExport() {
        // True: the copy is RGB, so transparent pixels turn black.
        super("jpeg", true);
    }
}
