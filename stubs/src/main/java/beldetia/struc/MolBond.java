// Stand-in for the outside chemistry library's bond class: its atoms, order and set number.
package beldetia.struc;

/**
 * A bond of a {@link Molecule}, between two atom indices.
 */
public class MolBond {
    private final int atom1, atom2, order;
    private int setSeq;

    MolBond(int atom1, int atom2, int order) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.order = order;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public int getAtom1() {
        return atom1;
    }

    public int getAtom2() {
        return atom2;
    }

    /** 1, 2 or 3; 0 when the input gave none (aromatic or query bonds). */
    public int getOrder() {
        return order;
    }
}
