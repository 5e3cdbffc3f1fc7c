package beldetia.marvin.util;

/**
 * Progress of a long task, which the user may cancel.
 */
public interface MProgressMonitor {

    /**
     * @return true when the user cancelled the task
     */
    boolean isCanceled();
}
