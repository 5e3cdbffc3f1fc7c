package beldetia.marvin.util;

import java.net.URL;

/**
 * Facts about the environment the program runs in.
 */
public class Environment {

    /**
     * True on Mac OS.
     */
    public static final boolean MACOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    /**
     * EMF and PDF image copy needs a native part that this build does not have.
     */
    public static final boolean IMAGECOPY_ENABLED = false;

    /**
     * Shared by the whole program; null until setCodeBase is called.
     */
    private static URL codeBase = null;

    /**
     * @return the code base of the applet, null outside an applet
     */
    public static URL getCodeBase() {
        return codeBase;
    }

    public static void setCodeBase(URL url) {
        codeBase = url;
    }
}
