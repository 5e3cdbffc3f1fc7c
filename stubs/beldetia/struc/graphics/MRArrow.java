/*
 * Stand-in for the chemistry toolkit's arrow graphic object (outside code that this build cannot
 * have): two points and a type.
 */
package beldetia.struc.graphics;

public class MRArrow {
    private double x1, y1, x2, y2;
    private int type = 1;

    public MRArrow(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * @return {x1, y1, x2, y2}: from the tail to the head
     */
    public double[] getPoints() {
        return new double[] {x1, y1, x2, y2};
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
