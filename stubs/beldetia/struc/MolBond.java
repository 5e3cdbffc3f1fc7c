/*
 * Stand-in for the chemistry toolkit's bond (outside code that this build cannot have): two
 * atoms and the bond order.
 */
package beldetia.struc;

public class MolBond {
    private MolAtom atom1, atom2;
    private int order;

    public MolBond(MolAtom atom1, MolAtom atom2, int order) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.order = order;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getOrder() {
        return order;
    }
}
