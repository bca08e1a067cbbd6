// Stand-in for the outside chemistry library's molecule class: atoms, bonds, title and SD fields
// of one structure, read through CDK.
package beldetia.struc;

import beldetia.marvin.io.MolExportException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * A molecule: atoms with 2D coordinates, bonds, the title line and the SD fields.
 */
public class Molecule {
    private final IAtomContainer container;
    private final Vector atoms = new Vector();
    private final Vector bonds = new Vector();
    private final LinkedHashMap props = new LinkedHashMap();
    private final String name;

    /** An empty molecule. */
    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /**
     * The molecule of a structure CDK has read; the structure is kept for CDK's later work
     * (nothing here changes atoms or bonds).
     */
    public Molecule(IAtomContainer ac) {
        container = ac;
        name = ac.getTitle() != null ? ac.getTitle() : "";
        for (Iterator it = ac.atoms().iterator(); it.hasNext();) {
            IAtom a = (IAtom) it.next();
            double x = 0, y = 0;
            if (a.getPoint2d() != null) {
                x = a.getPoint2d().x;
                y = a.getPoint2d().y;
            } else if (a.getPoint3d() != null) {
                x = a.getPoint3d().x;
                y = a.getPoint3d().y;
            }
            atoms.add(new MolAtom(a.getSymbol(), x, y));
        }
        for (Iterator it = ac.bonds().iterator(); it.hasNext();) {
            IBond b = (IBond) it.next();
            int order = b.getOrder() != null ? b.getOrder().numeric() : 0;
            bonds.add(new MolBond(ac.indexOf(b.getBegin()), ac.indexOf(b.getEnd()), order));
        }
        // SD fields; CDK's own entries (title, remark) have keys starting with "cdk:".
        for (Iterator it = ac.getProperties().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:")) {
                props.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /** The CDK structure this molecule was made from. */
    public IAtomContainer getContainer() {
        return container;
    }

    public int getNodeCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) bonds.get(i);
    }

    /** The bond index of each pair of atom indices, -1 where there is no bond. */
    public int[][] getBtab() {
        int[][] t = new int[atoms.size()][atoms.size()];
        for (int i = 0; i < t.length; i++) {
            Arrays.fill(t[i], -1);
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = getBond(i);
            t[b.getAtom1()][b.getAtom2()] = i;
            t[b.getAtom2()][b.getAtom1()] = i;
        }
        return t;
    }

    public int getPropertyCount() {
        return props.size();
    }

    /** The value of an SD field, null when absent. */
    public String getProperty(String key) {
        return (String) props.get(key);
    }

    /** The title line. */
    public String getName() {
        return name;
    }

    /** There is no naming engine here, so no format can be exported. */
    public String exportToFormat(String fmt) throws MolExportException {
        throw new MolExportException("Cannot export to format \"" + fmt + "\": no exporter is available");
    }
}
