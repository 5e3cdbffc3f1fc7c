/*
 * Stand-in for the chemistry toolkit's document (outside code that this build cannot have): the
 * main molecule, the graphic objects such as reaction arrows, and the set colours.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MDocument {
    private Molecule main;
    private List objects = new ArrayList();
    private int[] atomSetRGBs = new int[64];
    private int[] bondSetRGBs = new int[64];
    private int[] extraLabelSetRGBs = new int[64];

    /**
     * Creates the document of a molecule and attaches it to the molecule.
     */
    public MDocument(Molecule mol) {
        main = mol;
        mol.document = this;
    }

    public Molecule getMainMoleculeGraph() {
        return main;
    }

    /**
     * @return a copy of the main molecule, in a new document with this one's graphic objects and
     *     set colours
     */
    public Molecule cloneMainMolecule() {
        Molecule copy = main.cloneMolecule();
        MDocument doc = new MDocument(copy);
        doc.objects.addAll(objects);
        doc.atomSetRGBs = (int[])atomSetRGBs.clone();
        doc.bondSetRGBs = (int[])bondSetRGBs.clone();
        doc.extraLabelSetRGBs = (int[])extraLabelSetRGBs.clone();
        return copy;
    }

    public void addObject(Object o) {
        objects.add(o);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public Object getObject(int i) {
        return objects.get(i);
    }

    public void setAtomSetRGB(int set, int rgb) {
        atomSetRGBs[set] = rgb;
    }

    public void setBondSetRGB(int set, int rgb) {
        bondSetRGBs[set] = rgb;
    }

    public void setExtraLabelSetRGBs(int set, int rgb) {
        extraLabelSetRGBs[set] = rgb;
    }
}
