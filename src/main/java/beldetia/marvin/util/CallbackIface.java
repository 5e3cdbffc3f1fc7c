package beldetia.marvin.util;

/**
 * A module that is called with a method name and one argument.
 */
public interface CallbackIface {

    /**
     * Calls the method of the given name.
     *
     * @param method name of the called method
     * @param arg its argument
     * @return what the method answers, or null
     */
    Object callback(String method, Object arg);
}
