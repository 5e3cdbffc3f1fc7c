import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import host.AppletHost;

import java.awt.Frame;
import java.io.File;
import java.net.URL;

/**
 * The host program's part: a window with the panel of a molecule file, and the save-image tool
 * called on a small molecule. Without arguments it saves the image into a file; given the image
 * server's save and show URLs, it posts the image from inside the applet host.
 */
public class SaveImageExample {

    public static void main(String[] args) throws Exception {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom("C", 0, 0);
        MolAtom c2 = new MolAtom("C", 1.3, 0.75);
        MolAtom o = new MolAtom("O", 2.6, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, o, 1));
        mol.setDim(2);

        MolPanel panel = new MolPanel();
        // Made absolute so that the file chooser below proposes a full path for the image.
        panel.setFile(new File("ethanol.mol").getAbsoluteFile());
        Frame frame;
        // Exactly two arguments are the image server's save and show URLs. Any other count saves
        // to a file.
        if (args.length == 2) {
            frame = show(new AppletHost(panel));
            new SaveImageTool(panel, new URL(args[0]), new URL(args[1])).postImage(mol, "png");
        } else {
            frame = new Frame("Save image example");
            frame.add(panel);
            show(frame);
            // The chooser proposes the molecule file's path as the image name.
            new SaveImageTool(panel).saveImage(mol, panel.getFile().getPath());
        }
        // the export goes on in its own thread; the program ends when it is done
        frame.dispose();
    }

    /**
     * Returns its argument, so a frame can be shown and assigned in one expression.
     */
    private static Frame show(Frame frame) {
        frame.setSize(300, 200);
        frame.setVisible(true);
        return frame;
    }
}
