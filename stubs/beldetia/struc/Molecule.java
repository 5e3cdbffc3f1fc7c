/*
 * Stand-in for the chemistry toolkit's molecule (outside code that this build cannot have):
 * atoms, bonds, the dimension of the coordinates, the document it belongs to and its S-groups.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Molecule {
    List atoms = new ArrayList();
    List bonds = new ArrayList();
    private List sgroups = new ArrayList();
    private int dim = 0;
    private boolean guiContracted = false;
    MDocument document = null;
    /** The molecule that holds this one, whose document this one shares. */
    Molecule parent = null;

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public void add(MolBond bond) {
        bonds.add(bond);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom)atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond)bonds.get(i);
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public MDocument getDocument() {
        return (parent != null) ? parent.getDocument() : document;
    }

    /**
     * Adds an S-group: a named group of atoms.
     */
    public void addSgroup(String name, MolAtom[] sgroupAtoms) {
        sgroups.add(new Object[] {name, sgroupAtoms});
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    public void setGUIContracted(boolean contracted) {
        guiContracted = contracted;
    }

    /**
     * @return a deep copy: new atoms and bonds, the S-groups on the new atoms, no document
     */
    public Molecule cloneMolecule() {
        Molecule copy = new Molecule();
        copy.dim = dim;
        copy.guiContracted = guiContracted;
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = getAtom(i);
            MolAtom b = new MolAtom(a.getSymbol(), a.getX(), a.getY());
            b.setXYZ(a.getX(), a.getY(), a.getZ());
            b.setSetSeq(a.getSetSeq());
            copy.add(b);
        }
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond b = getBond(i);
            copy.add(new MolBond(copy.getAtom(atoms.indexOf(b.getAtom1())),
                    copy.getAtom(atoms.indexOf(b.getAtom2())), b.getOrder()));
        }
        for (int i = 0; i < sgroups.size(); ++i) {
            Object[] sg = (Object[])sgroups.get(i);
            MolAtom[] old = (MolAtom[])sg[1];
            MolAtom[] sgAtoms = new MolAtom[old.length];
            for (int j = 0; j < old.length; ++j) {
                sgAtoms[j] = copy.getAtom(atoms.indexOf(old[j]));
            }
            copy.addSgroup((String)sg[0], sgAtoms);
        }
        return copy;
    }

    /**
     * Lays the atoms out plainly in 2D, as a zigzag chain in atom order, and sets dim 2.
     *
     * @param dim the dimension; only 2 is done here
     * @param opts cleaning options, not read here
     */
    public void clean(int dim, String opts) {
        for (int i = 0; i < atoms.size(); ++i) {
            getAtom(i).setXYZ(i * 1.3, (i % 2) * 0.75, 0);
        }
        this.dim = 2;
    }
}
