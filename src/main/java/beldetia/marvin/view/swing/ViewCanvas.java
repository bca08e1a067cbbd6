package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A molecule cell of a {@link ViewPanel}, showing the document of one record; it can be moved into
 * its own window. Built without a panel it is a plain border line between cells.
 */
public class ViewCanvas extends JComponent implements PropertyChangeListener, CallbackIface {

    private static final long serialVersionUID = 1L;

    private static final Color SELECTION_COLOR = new Color(0x3366cc);

    private ViewPanel panel;
    /**
     * 0 by 0 until setReqSize is called.
     */
    private Dimension reqSize = new Dimension();
    private MDocument doc;
    private MolPainter painter;
    /**
     * -1 means no record: clicks on the cell are ignored and no selection frame is drawn.
     */
    private int record = -1;
    private DPoint3 center = new DPoint3();
    private double reqScale;
    private boolean inWin;
    private boolean debug;
    private transient Action windowAction;

    /** Creates a border line. */
    public ViewCanvas() {
    }

    /**
     * Creates a molecule cell of the panel.
     *
     * @param panel the panel, which gets its mouse events
     */
    public ViewCanvas(ViewPanel panel) {
        this.panel = panel;
        setOpaque(true);
        setBackground(Color.white);
        addMouseListener(panel);
        // The cell repaints on every property change of the panel.
        panel.addPropertyChangeListener(this);
        // Only molecule cells get the popup; a border line keeps a null windowAction. Being
        // transient, the action must be built again through initTransient after deserialization.
        initTransient();
    }

    /** Builds the popup menu with the window action. */
    public void initTransient() {
        windowAction = new AbstractAction("Open in window") {
            public void actionPerformed(ActionEvent e) {
                panel.setWinmode(1, record);
            }
        };
        // Read once; detachable is final in the panel, so it never changes afterwards.
        windowAction.setEnabled(panel.isDetachable());
        JPopupMenu popup = new JPopupMenu();
        popup.add(windowAction);
        setComponentPopupMenu(popup);
    }

    public void removePopupMenu() {
        setComponentPopupMenu(null);
    }

    public Action getWindowAction() {
        return windowAction;
    }

    /**
     * Sets the size the cell asks for in the grid.
     *
     * @param size the preferred and minimum size
     */
    public void setReqSize(Dimension size) {
        // The same Dimension is kept as the grid size that setWinmode starts from.
        reqSize = size;
        setPreferredSize(size);
        setMinimumSize(size);
    }

    /**
     * Sets the document shown.
     *
     * @param doc the document, null for none
     * @param painter its painter; null keeps the current one
     * @param record the record of the document
     */
    public void setDocument(MDocument doc, MolPainter painter, int record) {
        this.doc = doc;
        // A null painter keeps the current one, so a new record can reuse it.
        if (painter != null) {
            this.painter = painter;
        }
        this.record = record;
    }

    public MDocument getDocument() {
        return doc;
    }

    public MolPainter getPainter() {
        return painter;
    }

    /**
     * @return the record shown, -1 before any
     */
    public int getRecord() {
        return record;
    }

    public void setCenter(DPoint3 center) {
        this.center = center;
    }

    /**
     * Sets the scale used in a window; 0 or less fits the molecule into the window.
     *
     * @param scale the scale
     */
    public void setReqScale(double scale) {
        reqScale = scale;
    }

    /**
     * Tells the cell whether it is in a window (mode 1) or in the grid (mode 0).
     *
     * @param mode the window mode
     */
    public void setWinmode(int mode) {
        inWin = mode != 0;
        Dimension size = reqSize;
        if (inWin) {
            // big enough for the molecule at the window scale; without a scale twice the cell
            double fit = 0;
            // Example: with reqScale 30 and fit 15, f is 2 and a 180x140 cell asks for 360x280;
            // without a scale, painter or document, f is 2 as well.
            if (reqScale > 0 && painter != null && doc != null) {
                painter.setBoundsFor(doc);
                fit = painter.maxScale(reqSize);
            }
            double f = fit > 0 ? reqScale / fit : 2;
            size = new Dimension((int) (reqSize.width * f), (int) (reqSize.height * f));
        }
        // Only the preferred size changes; the minimum stays the grid size.
        setPreferredSize(size);
    }

    public boolean isInWin() {
        return inWin;
    }

    public void propertyChange(PropertyChangeEvent e) {
        repaint();
    }

    public Object callback(String name, Object arg) {
        if ("debug".equals(name)) {
            // The level is read from the panel when the callback arrives; other names are ignored.
            debug = panel.getDebug() != 0;
            repaint();
        }
        return null;
    }

    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        // The background is filled first even for a border line, which then returns.
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
        }
        if (panel == null) {
            return;
        }
        if (doc != null && painter != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            // Painted on a copy that is disposed of afterwards, so changes the painter makes to
            // the graphics do not reach the frame drawn next. A window uses reqScale, the grid the
            // panel's tab scale.
            painter.paint(g2, doc, getSize(), inWin ? reqScale : panel.getTabScaleSimple(), center);
            g2.dispose();
        }
        // Two rectangles give a 2-pixel frame inside the bounds; w - 1 because drawRect covers
        // width + 1 pixels.
        if (record >= 0 && record == panel.getSelectedCellIndex()) {
            g.setColor(SELECTION_COLOR);
            g.drawRect(0, 0, w - 1, h - 1);
            g.drawRect(1, 1, w - 3, h - 3);
        }
        if (debug) {
            g.setColor(Color.red);
            g.drawString("#" + record, 2, 12);
        }
    }
}
