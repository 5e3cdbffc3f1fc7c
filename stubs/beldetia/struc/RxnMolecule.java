/*
 * Stand-in for the chemistry toolkit's reaction (outside code that this build cannot have):
 * reactants and products, whose atoms and bonds it holds, and the reaction arrow.
 */
package beldetia.struc;

import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.List;

public class RxnMolecule extends Molecule {
    private List reactants = new ArrayList();
    private List products = new ArrayList();
    private MRArrow arrow = null;

    public void addReactant(Molecule m) {
        reactants.add(m);
        addComponent(m);
    }

    public void addProduct(Molecule m) {
        products.add(m);
        addComponent(m);
    }

    private void addComponent(Molecule m) {
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
        setDim(m.getDim());
    }

    /**
     * Returns the reaction arrow. When there is none and create is set, it is made in the
     * document, from the reactants to the products.
     */
    public Object getReactionArrow(boolean create) {
        if (arrow == null && create) {
            double[] r = xRange(reactants);
            double[] p = xRange(products);
            double y = 0;
            for (int i = 0; i < getAtomCount(); ++i) {
                y += getAtom(i).getY() / getAtomCount();
            }
            arrow = new MRArrow(r[1] + 0.5, y, p[0] - 0.5, y);
            getDocument().addObject(arrow);
        }
        return arrow;
    }

    /**
     * @return the smallest and largest x of the atoms of the molecules
     */
    private static double[] xRange(List mols) {
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < mols.size(); ++i) {
            Molecule m = (Molecule)mols.get(i);
            for (int j = 0; j < m.getAtomCount(); ++j) {
                range[0] = Math.min(range[0], m.getAtom(j).getX());
                range[1] = Math.max(range[1], m.getAtom(j).getX());
            }
        }
        return range;
    }
}
