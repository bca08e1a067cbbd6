// Stand-in for the outside chemistry library's molecule renderer: a plain 2D drawing of bonds as
// lines and non-carbon atoms as symbols.
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * Draws one molecule scaled into an area.
 */
public class MolPainter {
    private static final Color SELECTION = new Color(0, 120, 255);
    private final MolPainterCommon common;
    private boolean boundsSet;
    private double minX, minY, maxX, maxY;
    // mean bond length, the unit of margins, font and line spacing
    private double unit;

    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    /** Takes the bounds of the document's molecule; null leaves the bounds unset. */
    public void setBoundsFor(MDocument doc) {
        boundsSet = doc != null;
        if (doc == null) {
            return;
        }
        Molecule m = doc.getMainMoleculeGraph();
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (int i = 0; i < m.getNodeCount(); i++) {
            MolAtom a = m.getAtom(i);
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        if (m.getNodeCount() == 0) {
            minX = minY = maxX = maxY = 0;
        }
        double sum = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolAtom a = m.getAtom(m.getBond(i).getAtom1());
            MolAtom b = m.getAtom(m.getBond(i).getAtom2());
            sum += Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
        }
        unit = sum > 0 ? sum / m.getBondCount() : 1.5;
    }

    public boolean areBoundsSet() {
        return boundsSet;
    }

    /** The scale (pixels per molecule unit) that fits the bounds, plus half a bond each side, into size. */
    public double maxScale(Dimension size) {
        return Math.min(size.width / (maxX - minX + unit), size.height / (maxY - minY + unit));
    }

    /** Nothing to keep: {@link #paint} takes the size on each call. */
    public void setScreen(Dimension size) {
    }

    /** Nothing to keep: {@link #paint} takes the scale on each call. */
    public void setScale(double scale) {
    }

    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return new Font("SansSerif", style, size);
    }

    /**
     * Draws the document's molecule into the area (0, 0, size); scale &lt;= 0 fits it, center is
     * an offset from the molecule's centre in molecule units.
     */
    public void paint(Graphics2D g, MDocument doc, Dimension size, double scale, DPoint3 center) {
        setBoundsFor(doc);
        Molecule m = doc.getMainMoleculeGraph();
        double s = scale > 0 ? scale : maxScale(size);
        double cx = (minX + maxX) / 2 + center.x, cy = (minY + maxY) / 2 + center.y;
        int n = m.getNodeCount();
        double[] x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = size.width / 2.0 + (m.getAtom(i).getX() - cx) * s;
            y[i] = size.height / 2.0 - (m.getAtom(i).getY() - cy) * s;
        }
        Font font = makeFont(Font.PLAIN, Math.max(6, (int) (unit * s * 0.4)), common);
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke((float) Math.max(1, unit * s / 30)));
        double r = font.getSize() * 0.6; // bonds stop this far from a symbol
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int a1 = b.getAtom1(), a2 = b.getAtom2();
            double dx = x[a2] - x[a1], dy = y[a2] - y[a1], len = Math.hypot(dx, dy);
            if (len == 0) {
                continue;
            }
            double t1 = hasSymbol(m.getAtom(a1)) ? r / len : 0, t2 = hasSymbol(m.getAtom(a2)) ? 1 - r / len : 1;
            double px = -dy / len * unit * s * 0.15, py = dx / len * unit * s * 0.15;
            Color c = common.getSetColor(b.getSetSeq());
            g.setColor(b.getSetSeq() > 0 && c != null ? c : Color.BLACK);
            int k = Math.max(1, b.getOrder());
            for (int j = 0; j < k; j++) {
                double o = j - (k - 1) / 2.0;
                g.draw(new Line2D.Double(x[a1] + dx * t1 + px * o, y[a1] + dy * t1 + py * o,
                        x[a1] + dx * t2 + px * o, y[a1] + dy * t2 + py * o));
            }
        }
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            Color c = a.getColor() != null ? a.getColor()
                    : a.getSetSeq() > 0 ? common.getSetColor(a.getSetSeq()) : null;
            if (hasSymbol(a)) {
                g.setColor(c != null ? c : Color.BLACK);
                g.drawString(a.getSymbol(), (float) (x[i] - fm.stringWidth(a.getSymbol()) / 2.0),
                        (float) (y[i] + (fm.getAscent() - fm.getDescent()) / 2.0));
            } else if (c != null) {
                // a coloured carbon shows as a dot
                g.setColor(c);
                g.fill(new Ellipse2D.Double(x[i] - r / 2, y[i] - r / 2, r, r));
            }
            if (a.isSelected()) {
                g.setColor(SELECTION);
                g.draw(new Ellipse2D.Double(x[i] - r * 1.2, y[i] - r * 1.2, r * 2.4, r * 2.4));
            }
        }
    }

    private static boolean hasSymbol(MolAtom a) {
        return !"C".equals(a.getSymbol());
    }
}
