package beldetia.marvin.util;

/**
 * Size of a molecule image in pixels and the scale that draws the molecule into it.
 */
public class MolImageSize {
    public int width;
    public int height;
    public double scale;

    /**
     * A plain holder: the fields are public and callers may change them.
     */
    public MolImageSize(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
}
