// Stand-in for the outside chemistry library's shared renderer settings: here only the colours
// of atom and bond set numbers.
package beldetia.marvin.paint.internal;

import beldetia.struc.Molecule;
import java.awt.Color;
import java.util.Hashtable;

/**
 * Settings shared by the painters of a view: the colour palette of set numbers.
 */
public class MolPainterCommon {
    private static final Color[] COLORS = {
        Color.RED, Color.BLUE, new Color(0, 150, 0), Color.MAGENTA, new Color(255, 140, 0),
        new Color(0, 150, 150), new Color(140, 70, 0), new Color(120, 0, 200)
    };
    // set number -> colour; read while painting and filled by the loading thread
    private final Hashtable palette = new Hashtable();

    /** Gives every set number used in the molecule that has no colour yet the next one of a fixed list. */
    public synchronized void fillUnsetSetPaletteInDoc(Molecule mol) {
        for (int i = 0; i < mol.getNodeCount(); i++) {
            fill(mol.getAtom(i).getSetSeq());
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            fill(mol.getBond(i).getSetSeq());
        }
    }

    private void fill(int seq) {
        Integer key = Integer.valueOf(seq);
        if (seq > 0 && !palette.containsKey(key)) {
            palette.put(key, COLORS[palette.size() % COLORS.length]);
        }
    }

    /** The colour of a set number; a positive number without one gets the next; null for 0. */
    public synchronized Color getSetColor(int seq) {
        fill(seq);
        return (Color) palette.get(Integer.valueOf(seq));
    }
}
