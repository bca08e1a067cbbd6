// Stand-in for the outside chemistry library's atom class: symbol, 2D position, selection, set
// number and colour.
package beldetia.struc;

import java.awt.Color;

/**
 * An atom of a {@link Molecule}.
 */
public class MolAtom {
    private final String symbol;
    private final double x, y;
    private boolean selected;
    private int setSeq;
    private Color color;

    MolAtom(String symbol, double x, double y) {
        this.symbol = symbol;
        this.x = x;
        this.y = y;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public int getSetSeq() {
        return setSeq;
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

    /** Sets the atom's own colour; null for the default. */
    public void setColor(Color c) {
        color = c;
    }

    public Color getColor() {
        return color;
    }
}
