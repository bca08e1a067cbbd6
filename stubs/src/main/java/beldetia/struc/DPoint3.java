// Stand-in for the outside chemistry library's 3D point class.
package beldetia.struc;

/**
 * A point in molecule coordinates.
 */
public class DPoint3 {
    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
