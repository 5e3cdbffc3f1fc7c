/*
 * Stand-in for the chemistry toolkit's atom (outside code that this build cannot have): a
 * symbol, coordinates and the atom set it belongs to.
 */
package beldetia.struc;

public class MolAtom {
    private String symbol;
    private double x, y, z;
    private int setSeq = 0;

    public MolAtom(String symbol, double x, double y) {
        this.symbol = symbol;
        this.x = x;
        this.y = y;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * @return the atom set (0 to 63) that the custom set colours colour the atom by
     */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }
}
