package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Module that creates an image filled with a specified color.
 *
 */
public class CreateImage implements CallbackIface {

    /**
     * Creates an image filled with the given color.
     *
     * @param str callback name
     * @param obj expects an Object array as follows
     *             array[0] size of image (Dimension)
     *             array[1] color of image (Integer containing RGB+alpha values)
     *
     * @return An Image object
     *
     * @see CallbackIface#callback
     */
    public Object callback(String str, Object obj) {
        // The argument must be an Object array with a Dimension first and an Integer second. Any
        // other shape fails with a ClassCastException or an index error, and it is not reported
        // back as null.
        Object[] objs = (Object[])obj;
        Dimension d = (Dimension)objs[0];
        int color = ((Integer)objs[1]).intValue();

        return createFilledImage(d.width, d.height, color);
    }
    
    private Image createFilledImage(int w, int h, int color) {
        // Builds one row of pixels and copies it into every scanline. A 3x2 image therefore needs
        // a 3-element array and two setRGB calls.
        int[] pixels = new int[w];

        for (int x = 0; x < pixels.length; x++) {
            pixels[x] = color;
        }

        // ARGB keeps the alpha byte of the color, so the fill can be transparent.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < h; y++) {
            image.setRGB(0, y, w, 1, pixels, 0, w);
        }

        return image;
    }
}
