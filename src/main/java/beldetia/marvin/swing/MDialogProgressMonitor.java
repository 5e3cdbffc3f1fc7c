package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Progress monitor that shows its progress in a dialog.
 */
public class MDialogProgressMonitor extends ProgressMonitor implements MProgressMonitor {

    /**
     * @param parent parent component of the dialog
     * @param message the task that is shown
     */
    public MDialogProgressMonitor(Component parent, String message) {
        // ProgressMonitor's own isCanceled serves MProgressMonitor. Progress counts from 0 to 100,
        // with no note line.
        super(parent, message, null, 0, 100);
    }
}
