package beldetia.marvin.view.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * The panel of the viewer: holds the parameters (an applet's, or a map), the {@link ViewHandler}
 * that lays out and fills its cells, the painter settings and the selected cell. It receives the
 * mouse events of the cells and the keys, and runs the "js:" scripts with itself bound as
 * "viewer".
 */
@SuppressWarnings("removal")
public class ViewPanel extends JPanel implements MouseListener, ClipboardOwner {

    private static final long serialVersionUID = 1L;

    /** Painter settings shared by the cells. */
    public MolPainterCommon painterCommon = new MolPainterCommon();

    private final JApplet applet;
    private final Map params;
    private final ViewHandler handler;
    private final int rows;
    private final int cols;
    private final int borderWidth;
    private final Color borderColor;
    private final double winScale;
    private final double tabScale;
    private final boolean selectable;
    private final boolean detachable;
    private int debug;
    /**
     * -1 means no selection; each cell compares its record with this value to draw its frame.
     */
    private int selectedIndex = -1;
    private int molCount;
    /**
     * Also guards the one-time creation of the script engine.
     */
    private final Object molPanelLock = new Object();
    private final Vector windows = new Vector();
    private final ErrorDisplay errorDisplay = new ErrorDisplay();
    /**
     * Transient: null again after deserialization, so the engine is created anew by the next
     * script.
     */
    private transient ScriptEngine engine;

    /**
     * Creates the panel and its components; nothing is read from the storage yet.
     *
     * @param applet the applet whose parameters are read, or null
     * @param params the parameters when there is no applet
     * @param handler the view handler
     */
    public ViewPanel(JApplet applet, Map params, ViewHandler handler) {
        // Set before any getParameter call, since the lookup reads applet and params; with both
        // null the lookup throws NullPointerException.
        this.applet = applet;
        this.params = params;
        this.handler = handler;
        // A non-numeric value throws NumberFormatException out of the constructor.
        rows = Integer.parseInt(getParameter("rows", "0"));
        cols = Integer.parseInt(getParameter("cols", "1"));
        borderWidth = Integer.parseInt(getParameter("borderWidth", "1"));
        // An unknown colour falls back to gray instead of failing.
        Color c = SDFColoring.parseColor(getParameter("borderColor", "gray"));
        borderColor = c != null ? c : Color.gray;
        winScale = Double.parseDouble(getParameter("winScale", "0"));
        tabScale = Double.parseDouble(getParameter("tabScale", "0"));
        // Anything but "true", in any case, is false, so "yes" turns selection off.
        selectable = Boolean.parseBoolean(getParameter("selectable", "true"));
        detachable = Boolean.parseBoolean(getParameter("detachable", "true"));
        debug = Integer.parseInt(getParameter("debug", "0"));
        // Focusable so that the keys reach the listener; mousePressed requests the focus.
        setFocusable(true);
        addMouseListener(this);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int k = e.getKeyCode();
                // Only these keys go to the handler and are consumed; all others pass on.
                if (k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN || k == KeyEvent.VK_LEFT
                        || k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_PAGE_UP
                        || k == KeyEvent.VK_PAGE_DOWN || k == KeyEvent.VK_HOME
                        || k == KeyEvent.VK_END || k == KeyEvent.VK_ENTER) {
                    handler.keyPressed(k);
                    e.consume();
                }
            }
        });
        // Called last, so every getter already returns its parameter while the handler builds the
        // components.
        handler.init(this, null);
    }

    /** Fills the visible cells from the storage. */
    public void updateVisibleCells() {
        // A cancellation is finished here and not passed on, so callers see nothing of it.
        try {
            handler.visibleCells(true);
        } catch (MDocStorage.CancellationException e) {
            e.finishCancel();
        }
    }

    public ViewHandler getViewHandler() {
        return handler;
    }

    public JApplet getApplet() {
        return applet;
    }

    /**
     * @param name the parameter
     * @return its value, null when not given
     */
    public String getParameter(String name) {
        // With an applet, the map is never read.
        return applet != null ? applet.getParameter(name) : (String) params.get(name);
    }

    private String getParameter(String name, String def) {
        String s = getParameter(name);
        return s != null ? s : def;
    }

    /** @return the number of table rows, 0 when it follows the storage */
    public int getRowCount0() {
        return rows;
    }

    public int getColumnCount() {
        return cols;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    /** @return the scale of the molecules in windows, 0 to fit */
    public double getWinScale() {
        return winScale;
    }

    /** @return the scale of the molecules in the cells, 0 to fit */
    public double getTabScaleSimple() {
        return tabScale;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isDetachable() {
        return detachable;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        this.debug = debug;
        handler.setDebug();
    }

    public Cursor getCurrentCursor() {
        return getCursor();
    }

    public Object getMolPanelLock() {
        return molPanelLock;
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    /** @return the system clipboard, or null where it cannot be had */
    public Clipboard getMClipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (RuntimeException e) { // headless or not allowed
            return null;
        }
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // nothing to release: the copied text is not kept
    }

    /**
     * @param name a file or URL, relative to the applet's document base
     * @return the image, null when the name is not valid
     */
    public Image getImage(String name) {
        try {
            return Toolkit.getDefaultToolkit().createImage(toURL(name));
        } catch (MalformedURLException e) {
            System.err.println("Bad image location: " + name);
            return null;
        }
    }

    private URL toURL(String name) throws MalformedURLException {
        if (applet != null) {
            // Names resolve against the document base; absolute URLs keep their own location.
            return new URL(applet.getDocumentBase(), name);
        }
        try {
            // Without an applet, anything that is not a URL becomes a file path, made absolute
            // against the working directory.
            return new URL(name);
        } catch (MalformedURLException e) {
            return new File(name).toURI().toURL();
        }
    }

    /**
     * Shows a window of the panel and remembers it.
     *
     * @param w the window
     */
    public void showWindow(Window w) {
        // A window is placed only when first shown; shown again, it stays where the user moved it.
        if (!windows.contains(w)) {
            windows.addElement(w);
            w.setLocationRelativeTo(this);
        }
        w.setVisible(true);
    }

    /**
     * Disposes of a window shown by {@link #showWindow} and forgets it.
     *
     * @param w the window
     */
    public void unregWindow(Window w) {
        // Disposes of the window even if it was never registered.
        windows.removeElement(w);
        w.dispose();
    }

    public static void changeFocus(Window w) {
        w.toFront();
        w.requestFocus();
    }

    public void destroySketcher() {
        // this viewer has no sketcher
    }

    public void updateCleanDim(ViewCanvas canvas) {
        // this viewer has no clean function
    }

    public void setAtomAndBondSets(int record) {
        // this viewer has no atom or bond set parameters
    }

    /**
     * @param count the number of molecule cells of the table
     * @param perRecord the number of molecules in a record (always 1)
     */
    public void initMolArrays(int count, int perRecord) {
        // perRecord is not stored.
        molCount = count;
    }

    public int getMolCount() {
        return molCount;
    }

    public void setAnimatedIfNeeded(int record) {
        // getAnimLength is always 0, so this always sets the record not animated.
        setAnimated(record, getAnimLength(record));
    }

    public int getAnimLength(int record) {
        return 0; // no document of this viewer is animated
    }

    public void setAnimated(int record, int length) {
        handler.setAnimated(record, length > 0);
    }

    public void setVisibleSize(int rows, int cols) {
        handler.setVisibleSize(rows, cols);
    }

    /**
     * Shows a record in a visible canvas.
     *
     * @param visPos the visible canvas
     * @param record the record
     * @throws MDocStorage.RecordUnavailableException when the record does not exist
     * @throws MDocStorage.CancellationException when the user cancelled the reading
     */
    public void setVisibleCanvas(int visPos, int record)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        handler.setVisibleCanvas(painterCommon, visPos, record);
    }

    /**
     * Moves the canvas of a record into its own window (mode 1) or back (mode 0).
     *
     * @param mode the window mode
     * @param record the record
     */
    public void setWinmode(int mode, int record) {
        handler.setWinmode(mode, record);
    }

    /**
     * Opens the record in its own window when the cells are detachable.
     *
     * @param record the record
     */
    public void doubleClick(int record) {
        if (detachable) {
            setWinmode(1, record);
        }
    }

    public int getSelectedCellIndex() {
        return selectedIndex;
    }

    /**
     * Selects a cell, scrolling to it when needed.
     *
     * @param i the cell, -1 for none
     */
    public void setSelectedCellIndex(int i) {
        int old = selectedIndex;
        // the handler reads the old selection from the panel
        boolean changed = handler.setSelectedCellIndex(i);
        selectedIndex = i;
        // The old cell is unselected only when the handler reports a change and there was a
        // selection before.
        if (changed && old >= 0) {
            handler.unselectMoleculeCell(old);
        }
    }

    public String getL(int i) {
        return handler.getL(i);
    }

    public void setL(int i, String text) {
        handler.setL(i, text);
    }

    public String getT(int i) {
        return handler.getT(i);
    }

    public void setT(int i, String text) {
        handler.setT(i, text);
    }

    /**
     * Puts a molecule in a record and runs the record's molChanged script.
     *
     * @param i the record
     * @param mol the molecule, null for an empty one
     */
    public void setM(int i, Molecule mol) {
        // updateRecord runs after the value is stored and shown; setMolString stops at
        // putMolecule.
        putMolecule(i, mol);
        handler.updateRecord(i);
    }

    private void putMolecule(int i, Molecule mol) {
        // A null molecule stores a null document for the record.
        handler.setValueAt(mol != null ? new MDocument(mol) : null, i, null);
        // false keeps the canvas's current painter.
        handler.initMainDocumentInRecord(i, false);
    }

    /**
     * Loads the first molecule of a file, URL (relative to the applet's document base) or inline
     * molfile into a record; this is the loading of the cell parameters, so no script runs.
     *
     * @param i the record
     * @param s the source; null or empty leaves the record as it is
     */
    public void setMolString(int i, String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        try {
            // A newline marks an inline molfile, read as UTF-8; anything else is a URL or file
            // resolved by toURL.
            MolImporter importer = s.indexOf('\n') >= 0
                    ? new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)))
                    : new MolImporter(toURL(s));
            // Only the first molecule is read; when there is none, the record stays as it is.
            Molecule mol = importer.read();
            importer.close();
            if (mol != null) {
                putMolecule(i, mol);
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad location also ends here; the
            // record is left unchanged.
            errorDisplay.error("Cannot read the molecule of cell " + i, e);
        }
    }

    /**
     * Runs a script, less a leading "js:"; the panel is the variable "viewer".
     *
     * @param script the script
     */
    public void js(String script) {
        // The prefix is matched case-sensitively.
        String s = script.startsWith("js:") ? script.substring(3) : script;
        try {
            // The lock ensures that only one engine is created and "viewer" is bound once, even
            // when scripts start from several threads.
            synchronized (molPanelLock) {
                if (engine == null) {
                    engine = new NashornScriptEngineFactory().getScriptEngine();
                    engine.put("viewer", this);
                }
            }
            // One script at a time per engine; the monitor is reentrant, so a script that calls
            // viewer.js on the same thread does not block.
            synchronized (engine) {
                engine.eval(s);
            }
        } catch (Exception e) {
            // Any script or engine error ends in the dialog; nothing is thrown to the caller.
            errorDisplay.error("Script error", e);
        }
    }

    public void mousePressed(MouseEvent e) {
        // Cells pass their mouse events here, so clicking a cell also gives the panel keyboard
        // focus.
        requestFocusInWindow();
    }

    public void mouseReleased(MouseEvent e) {
        Object src = e.getSource();
        // A release counts only while the pointer is still over the button, so dragging off it
        // cancels the action.
        if (src instanceof MolButton && ((MolButton) src).isEnabled()
                && ((MolButton) src).contains(e.getPoint())) {
            handler.mouseReleasedOver((MolButton) src);
        }
    }

    public void mouseClicked(MouseEvent e) {
        // Only left clicks on cells are handled; a click on a cell with record -1 is ignored
        // below.
        if (!(e.getSource() instanceof ViewCanvas) || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        int record = ((ViewCanvas) e.getSource()).getRecord();
        if (record < 0) {
            return;
        }
        // Both click events of a double click select the cell before the second one opens it.
        if (selectable) {
            setSelectedCellIndex(record);
        }
        if (e.getClickCount() == 2) {
            doubleClick(record);
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Reports errors to the user.
     */
    public class ErrorDisplay {

        /**
         * Shows a message dialog and prints the exception.
         *
         * @param message the message
         * @param t the cause, or null
         */
        public void error(String message, Throwable t) {
            // The stack trace goes to standard error before the modal dialog, which blocks until
            // it is closed.
            if (t != null) {
                t.printStackTrace();
            }
            // The exception text is shown on a second line.
            JOptionPane.showMessageDialog(ViewPanel.this, t != null ? message + "\n" + t : message,
                    "Error", JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Says that an action was refused by the security manager.
         *
         * @param e the refusal
         * @param action the action, or null
         */
        public void firewallError(SecurityException e, String action) {
            // A null action reads "The action".
            JOptionPane.showMessageDialog(ViewPanel.this,
                    (action != null ? action : "The action") + " was refused: " + e.getMessage(),
                    "Not allowed", JOptionPane.WARNING_MESSAGE);
        }
    }
}
