// Stand-in for the outside chemistry library's document class: here it holds one molecule.
package beldetia.struc;

/**
 * A document holding one molecule.
 */
public class MDocument {
    private final Molecule mol;

    public MDocument(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMainMoleculeGraph() {
        return mol;
    }

    public Molecule getPrimaryMolecule() {
        return mol;
    }

    public Molecule[] getPrimaryMolecules() {
        return new Molecule[] {mol};
    }

    /** The molecule when it has atoms, else none. */
    public Molecule[] getAllNonEmptyMolecules() {
        return mol.getNodeCount() > 0 ? new Molecule[] {mol} : new Molecule[0];
    }
}
