package beldetia.marvin;

import beldetia.marvin.swing.ImageFileFilter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Molecules and images for the tests, and the means to answer modal dialogs from the test thread
 * while the call that shows them runs on another thread.
 */
public class TestSupport {

    /**
     * Bounds every wait in this class; with the 50 ms sleep between polls that is about 400 checks
     * before the test fails.
     */
    private static final long TIMEOUT_MS = 20000;

    /** Red, as the cpk colour scheme draws oxygen. */
    public static final IntPredicate RED = rgb -> red(rgb) > 200 && green(rgb) < 80 && blue(rgb) < 80;
    /** Black or nearly, as bonds are drawn on a light background. */
    public static final IntPredicate DARK = rgb -> red(rgb) < 80 && green(rgb) < 80 && blue(rgb) < 80;

    /**
     * @return C-C=O with 2D coordinates
     */
    public static Molecule molecule() {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom("C", 0, 0);
        MolAtom c2 = new MolAtom("C", 1.3, 0.75);
        MolAtom o = new MolAtom("O", 2.6, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, o, 2));
        mol.setDim(2);
        return mol;
    }

    /**
     * @return the number of opaque pixels whose colour matches
     */
    public static int count(BufferedImage image, IntPredicate color) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); ++y) {
            for (int x = 0; x < image.getWidth(); ++x) {
                int argb = image.getRGB(x, y);
                // Only fully opaque pixels count. A transparent pixel such as 0x00000000 would
                // otherwise pass DARK, so an undrawn area of an ARGB image would be counted as
                // bonds.
                if ((argb >>> 24) == 0xff && color.test(argb)) {
                    ++n;
                }
            }
        }
        return n;
    }

    /**
     * @return n white images of the size
     */
    public static Object[] images(int n, int width, int height) {
        Object[] images = new Object[n];
        for (int i = 0; i < n; ++i) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // Pixel (0,0) becomes opaque with the index in its low 24 bits, and the tests read it
            // back as getRGB(0, 0) & 0xffffff. Index 1 gives 0xff000001, which reads back as 1.
            image.setRGB(0, 0, 0xff000000 | i); // tells the images apart
            images[i] = image;
        }
        return images;
    }

    /**
     * Runs a call on a new thread, for calls that show a modal dialog.
     */
    public static <T> FutureTask<T> async(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        Thread t = new Thread(task);
        // A daemon thread lets the JVM exit even if a call stays blocked in a modal dialog that no
        // test answers.
        t.setDaemon(true);
        t.start();
        return task;
    }

    /**
     * @return the showing dialog of that title, once it shows
     */
    public static Dialog waitDialog(String title) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; ++i) {
                if (windows[i] instanceof Dialog && windows[i].isShowing()
                        && title.equals(((Dialog)windows[i]).getTitle())) {
                    return (Dialog)windows[i];
                }
            }
            sleep();
        }
        // fail always throws; its generic return type only lets the call stand as a return value.
        return fail("No dialog \"" + title + "\"");
    }

    /**
     * Waits until the dialog of that title is gone.
     */
    public static void waitClosed(final String title) {
        waitFor(() -> {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; ++i) {
                if (windows[i] instanceof Dialog && windows[i].isShowing()
                        && title.equals(((Dialog)windows[i]).getTitle())) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Waits for a dialog and presses its button, on the event thread, without waiting for what
     * the button does.
     */
    public static void answer(String title, String button) {
        press(waitDialog(title), button);
    }

    public static void press(Container c, String text) {
        // Throws ClassCastException only if find returns something else. With AbstractButton as
        // the class it never does.
        final AbstractButton b = (AbstractButton)find(c, AbstractButton.class, text);
        // invokeLater rather than invokeAndWait, so the test thread does not block when the click
        // opens another modal dialog.
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /**
     * Types into a field of a dialog, then checks it as when it loses focus. The dialog's text
     * fields are made unfocusable first, so that only this check runs on the typed text, not one
     * for a focus that another dialog takes.
     */
    public static void type(final FocusListener dialog, final JTextField field, final String text) throws Exception {
        edt(() -> {
            List fields = all(SwingUtilities.getWindowAncestor(field), JTextField.class);
            for (int i = 0; i < fields.size(); ++i) {
                ((JTextField)fields.get(i)).setFocusable(false);
            }
        });
        // the focus that leaves a field is checked before the typing
        waitFor(() -> !(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextField));
        edt(() -> field.setText(text));
        // focusLost is called directly with a built event rather than through a real focus change.
        // It is queued so that a dialog the check shows does not block the test thread.
        SwingUtilities.invokeLater(() -> dialog.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST)));
    }

    public static String text(final JTextField field) throws Exception {
        final String[] text = new String[1];
        // A one-element array carries the value out of the lambda, which cannot assign a local
        // variable.
        edt(() -> text[0] = field.getText());
        return text[0];
    }

    /**
     * Runs code on the event thread and waits for it.
     */
    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * @return all components of a class in the container, depth first
     */
    public static List all(Container c, Class cls) {
        List found = new ArrayList();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; ++i) {
            if (cls.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                // Every Swing component is a Container, so the search reaches nested panels and
                // the chooser's inner buttons. Matches come out parent before child.
                found.addAll(all((Container)children[i], cls));
            }
        }
        return found;
    }

    /**
     * @return the button of a class with that text, or the first component of the class when text
     *     is null
     */
    public static Component find(Container c, Class cls, String text) {
        List found = all(c, cls);
        for (int i = 0; i < found.size(); ++i) {
            Object o = found.get(i);
            // With a non-null text, each match is cast to AbstractButton, so cls must be a button
            // class.
            if (text == null || text.equals(((AbstractButton)o).getText())) {
                return (Component)o;
            }
        }
        return fail("No " + cls.getSimpleName() + " " + text);
    }

    /**
     * Waits for the file chooser dialog of that title, then selects the filter of a format (if
     * given) and the file, and approves, on the event thread.
     */
    public static void chooseFile(String title, final String format, final File file) throws Exception {
        final JFileChooser chooser = (JFileChooser)find(waitDialog(title), JFileChooser.class, null);
        edt(() -> {
            FileFilter[] filters = chooser.getChoosableFileFilters();
            for (int i = 0; i < filters.length; ++i) {
                // When no filter matches the format, the chooser keeps the filter it already had.
                if (filters[i] instanceof ImageFileFilter && ((ImageFileFilter)filters[i]).getFormat().equals(format)) {
                    chooser.setFileFilter(filters[i]);
                }
            }
            chooser.setSelectedFile(file);
            // approveSelection closes the chooser, so the blocked showXxxDialog call returns
            // APPROVE_OPTION.
            chooser.approveSelection();
        });
    }

    /**
     * @return the image of a file, once it is written whole
     */
    public static BufferedImage readImage(final File file) {
        final BufferedImage[] image = new BufferedImage[1];
        waitFor(() -> {
            try {
                // ImageIO.read returns null when no reader recognises the bytes, as with an empty
                // or half-written file. Both null and an IOException mean keep polling.
                image[0] = file.exists() ? ImageIO.read(file) : null;
            } catch (IOException ex) {
                image[0] = null; // not written whole yet
            }
            return image[0] != null;
        });
        return image[0];
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is tested before any sleep, so a condition that already holds returns at
        // once. The deadline is checked only after a failed test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and keeps polling; only the deadline ends the loop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * getRGB packs ARGB into one int. For 0xffff8000, red is 0xff, green is 0x80 and blue is 0.
     */
    private static int red(int rgb) {
        return (rgb >> 16) & 0xff;
    }

    private static int green(int rgb) {
        return (rgb >> 8) & 0xff;
    }

    private static int blue(int rgb) {
        return rgb & 0xff;
    }
}
