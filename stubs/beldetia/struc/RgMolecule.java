/*
 * Stand-in for the chemistry toolkit's R-group molecule (outside code that this build cannot
 * have): a root structure, whose atoms and bonds it shows, and whose document is its own.
 */
package beldetia.struc;

public class RgMolecule extends Molecule {
    private Molecule root;

    public RgMolecule(Molecule root) {
        this.root = root;
        root.parent = this;
        atoms = root.atoms;
        bonds = root.bonds;
        setDim(root.getDim());
    }

    public Molecule getRoot() {
        return root;
    }
}
