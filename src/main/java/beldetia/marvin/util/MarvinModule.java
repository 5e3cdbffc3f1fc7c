package beldetia.marvin.util;

/**
 * A module that is loaded by its name and called through modfunc.
 */
public abstract class MarvinModule {

    /**
     * Package of the modules that load finds by name.
     */
    private static final String MODULE_PACKAGE = "beldetia.marvin.modules.";

    public abstract Object modfunc(Object arg);

    /**
     * Creates a new instance of a module of the modules package.
     *
     * @param name class name of the module, such as "PngExport"
     * @param param a parameter for the module; none of the modules here reads it
     * @return the new module, or null when there is no module of that name
     */
    public static Object load(String name, Object param) {
        try {
            // E.g. "PngExport" loads beldetia.marvin.modules.PngExport. The class needs a public
            // no-argument constructor, or IllegalStateException is thrown.
            return Class.forName(MODULE_PACKAGE + name).newInstance();
        } catch (ClassNotFoundException ex) {
            // Only an unknown class name gives null.
            return null;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create module " + name + ": " + ex);
        }
    }
}
