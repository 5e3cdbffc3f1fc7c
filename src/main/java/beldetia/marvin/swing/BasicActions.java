package beldetia.marvin.swing;

import java.util.ResourceBundle;

/**
 * Helpers of the Swing actions.
 */
public class BasicActions {

    /**
     * Returns the resources of a class: the bundle className+"Resources", a properties file
     * beside the class.
     *
     * @param className full name of the class
     * @return the resource bundle
     */
    public static ResourceBundle getResourceBundle(String className) {
        // For "a.B" this loads the bundle "a.BResources"; a missing bundle throws
        // MissingResourceException.
        return ResourceBundle.getBundle(className + "Resources");
    }
}
