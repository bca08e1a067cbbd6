/*
 * Shows a table of records as a grid of Swing cells placed with GridBagLayout, each cell holding
 * molecule canvases, labels, buttons, checkboxes, text components and image buttons as set by the
 * layout, param and cell parameters read in init. Components exist only for the visible window of
 * cells; an optional header layer stays fixed above the scrolled lower layer, and toCellIndex and
 * toAbsoluteIndex map between whole-table indices and visible component indices. Values of
 * components off screen are kept in local arrays or in the MDocStorage. Scrollbar events queue
 * tasks on a ThreadSerializer, and scrollTo saves checkbox states, moves topRow or leftColumn and
 * refills the visible components.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ThreadSerializer;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Implements AdjustmentListener to receive the events of both scrollbars; buildComponents
 * registers it on each bar it creates, and setTopLeft detaches it briefly so that a programmatic
 * bar change queues no scroll task.
 */
public class GridBagView extends ViewHandler implements AdjustmentListener {

    private static final long serialVersionUID = -789048384817106941L;

    // modes:
    private static final int MODE_WINDOWED = 1;
    /**
     * setWinmode treats MODE_WINDOWED as moving a canvas into its own window and mode 0 as putting
     * it back into the table grid.
     */
    private static final int MODE_EXTRA = 2;

    /**
     * Set once in init; nearly every method calls back into it for parameters, locks, error
     * reporting, images, scripts and the Swing container that the cell components are added to.
     */
    private ViewPanel panel;
    /**
     * A GridBagCellFiller built for the panel in init and handed out by getCellFiller.
     */
    private CellFiller cellFiller;

    // number of visible rows and columns
    // (non-visible rows may exist because of scrolling)
    private int visibleRows;
    /**
     * Both are assigned only in setVisibleSize and, together with topRow and leftColumn, bound the
     * window that toCellIndex tests every component index against.
     */
    private int visibleCols;

    // the lines between the rows and columns;
    // the array is visibleRows -1 plus visibleCols -1
    private ViewCanvas[][] rowBorders = null;
    /**
     * setVisibleSize builds rowBorders as (rows - 1) x cols and columnBorders as rows x (cols - 1)
     * opaque canvases in the border color; either array stays null when there is a single row or
     * column, and buildComponents places the lines between the cells.
     */
    private ViewCanvas[][] columnBorders = null;

    // horizontal and vertical scrollbars; the names correspond to the orientation
    // of the scrollbar, not to the scrolling direction.
    private JScrollBar verticalScrollBar = null;

    // Serializes the scrolling tasks.
    private final ThreadSerializer serializer = new ThreadSerializer();

    // Handshake with the event dispatch thread for programmatic scrollbar setValue calls.
    // A non-zero bit means that the corresponding (vertical or horizontal) scrollbar has been set
    // with computed value from another thread than the event dispatching thread. The bit is
    // cleared when the event dispatching thread has set the value. If the setValue was called
    // from the event dispatching thread then the flag is cleared immediately after the setValue.
    private final Object scrollLock = new Object();
    /**
     * Guarded by scrollLock; setScrollValue sets a bit, and its queued runnable or
     * applyVerticalMaximum clears it after applying the pending value.
     */
    private int scrollPending = 0; // bit 0 vertical, bit 1 horizontal
    /**
     * The last values queued by setScrollValue; applyVerticalMaximum applies the vertical one
     * itself when it finds bit 0 still set, so the value lands before the maximum changes.
     */
    private int pendingVerticalValue = 0;
    private int pendingHorizontalValue = 0;

    /**
     * Written only by scrollTo once a scroll has been displayed; adjustmentValueChanged passes it
     * on as the old value, so a cancelled scroll can put the bar back where the cells really are.
     */
    private int committedVertical = 0; // Used by the bottom layer, may not always match with the scroll bar value.
    /**
     * adjustmentValueChanged drops an event whose value equals this, so several events for the
     * same position queue only one reload; setTopLeft stores the value it applies programmatically
     * here.
     */
    private int lastVerticalEvent = 0; // No subsequent events are allowed with equal value.

    /**
     * Created in buildComponents only when the visible column count differs from the table's
     * column count; it stays null otherwise, and every use checks for that.
     */
    private JScrollBar horizontalScrollBar = null;
    /**
     * Horizontal counterparts of committedVertical and lastVerticalEvent, kept and compared in the
     * same way.
     */
    private int committedHorizontal = 0;
    private int lastHorizontalEvent = 0;

    // windows for ViewCanvas-es;
    // array indexes correspond to the maximum allowed number of the MViewCanvas components
    private Window[] frames;

    // scaling factor for the windows
    private double winScale;

    // It stores the explicit scaling factor for single records.
    // Keys: Integer
    // Values: Double
    private HashMap scaleByRecord;

    /**
     * One image viewer frame per image component of the whole table, created on the first click in
     * mouseReleasedOver and reused afterwards; being transient, it is reallocated by readObject
     * through allocateFrames.
     */
    private transient JFrame[] cellFrames;

    // borders of fixed parts
    private int headerRows, headerColumns;

    // left upper corner of variable part (where the scroll starts)
    private int topRow, leftColumn;

    // storage

    private MDocStorage storage;

    /**
     * Requested canvas size per molecule entry of the layout, header entries first; parseDefaults
     * fills it, and buildComponents, unsetWinmode and getBestTabScale index it by the type slot
     * they derive from a canvas index.
     */
    private Dimension cellSizes[] = null;

    /**
     * The visible ViewCanvas components in creation order, so a position in this Vector is the
     * visible canvas index that toCellIndex returns for canvasCounts.
     */
    private Vector canvases = new Vector();

    // Non-null array indices correspond to the total number of the upper
    // and lower layer together.
    private String[] labelValues = null;
    /**
     * Button texts for every button of the whole table, indexed by absolute button index; unlike
     * label and text values they are never sent to the storage.
     */
    private String[] molStrings = null;
    /**
     * fillCellData sets 0 for a cell without a cell string, 2 for a non-empty action and 1
     * otherwise; setActionB recomputes it as 2 for a non-empty action, 1 for an empty one and 0
     * for null.
     */
    private byte[] buttonStates = null; // 0: hidden, 1: disabled, 2: enabled

    /**
     * Two texts per absolute checkbox index, taken from the cell string in order and handed to
     * MolButton.setText as text 0 and text 1 by updateCheckboxes.
     */
    private String[][] checkboxTexts = null; // first dimension is index
    // second dimension is 0, 1
    private boolean[] checkboxValues = null;
    /**
     * Same coding as buttonStates, but setActionC derives it from both actions of the checkbox, so
     * the checkbox stays enabled while either action is non-empty.
     */
    private byte[] checkboxStates = null; // 0: hidden, 1: disabled, 2: enabled

    /**
     * Holds only header texts, indexed by absolute text index; lower-layer texts and their enabled
     * flags live in the storage, split by record and index as in getStoredText.
     */
    private String[] textValues = null;
    private boolean[] textEnabled = null;   // disabled JTextComponent-s are not clickable

    // first dimension is index;
    // second dimension is image source, action
    private String[][] imageSources = null;
    /**
     * Filled lazily: updateImages loads slot 0 from imageSources[i][0] for the button icon, and
     * mouseReleasedOver loads slot 1 from imageSources[i][1] for the viewer frame.
     */
    private transient Image[][] images = null; // second dimension is button icon, image shown in the viewer frame
    /**
     * One extra argument per absolute image index, passed as the third element of the init
     * arguments of that image's viewer frame.
     */
    private String[] imageArgs = null;
    // counts for the upper and lower layer
    private int[] canvasCounts = null;
    /**
     * Each pair holds, for one component type, the count per header cell at index 0 and per lower
     * cell at index 1; toCellIndex, toAbsoluteIndex and the update methods take one of these
     * arrays as their counter argument.
     */
    private int[] labelCounts = null;
    private int[] buttonCounts = null;
    private int[] checkboxCounts = null;
    private int[] textCounts = null;
    private int[] imageCounts = null;

    /**
     * Maps each visible canvas to a clone of the constraints it was first added with, so
     * addCanvasAgain can put a canvas back into its own grid slot after it was shown in a window.
     */
    private HashMap constraintsByCanvas;

    /**
     * Font slots per layout type entry, header entries first; parseDefaults swaps each new font
     * for an equal one already stored in any of these arrays, so equal specifications share one
     * Font object.
     */
    private Font[] labelFonts;
    private Font[] textFonts;

    private Font[] buttonFonts;
    /**
     * Per layout type entry; buttonFrames names the target frame that mouseReleasedOver passes to
     * showDocument when a button action is a URL.
     */
    private String buttonTitles[];
    /**
     * labels, checkboxes, textComponents and imageButtons hold the visible components in creation
     * order, so an index into one of them is a visible index for the matching counter array.
     */
    Vector labels; // reference fields to the elements of the visual hierarchy
    Vector checkboxes;
    Vector textComponents;
    Vector imageButtons;

    private Font[] checkboxFonts;
    private String[] checkboxTitles;
    /**
     * Two slots per absolute checkbox index: 2i holds the action for the unselected state and 2i +
     * 1 the one for the selected state, so pos ^ 1 addresses the other state of the same checkbox.
     */
    private String[] checkboxActions;

    // Index corresponds to the position of the checkbox component among the checkboxes
    // in the least significant layer.
    private int[] checkboxGroups; // the group number of the checkbox or -1 if it's not in any group
    /**
     * Each element is a Vector of Integer type slots of the checkboxes in that group;
     * mouseReleasedOver turns the slot differences into offsets between checkboxes of the same
     * cell.
     */
    private Vector checkboxGroupList;    // recorded group numbers are equal to the Vector indexes

    /**
     * A columns part of 0 makes buildComponents create an HTML editor pane instead of a text area;
     * parseDefaults stores 10 columns when no number is given.
     */
    private short[] textFlags; // 0x3fff: columns; 0x4000: editable

    /**
     * Visible buttons in creation order; indexOfButtonB and getVisibleButtonB work with positions
     * in it.
     */
    private Vector buttons;
    /**
     * buttonActions and buttonPrefixes are per absolute button index; the prefix followed by 'C'
     * marks the spot in the action where mouseReleasedOver inserts the hex checkbox states.
     */
    private String buttonActions[];
    private String buttonPrefixes[];
    private String buttonFrames[];

    /**
     * Filled in init from parameters molChanged0 up to one less than the cell count, keyed by the
     * parameter name, which updateRecord rebuilds from the record index.
     */
    private HashMap molChangedScripts = new HashMap(); // Its keys are Strings, values are Strings.


    // constructor

    public GridBagView(String args, MDocStorage storage) {
        // A missing storage is replaced by an empty one, and attachStorage registers the listener
        // that keeps the vertical scroll maximum in step with the storage size; winScale -1 means
        // no view-wide scale, so getRecordScale falls through to the panel's scale.
        attachStorage(storage != null ? storage : new MDocStorage(0));
        // init for properties
        winScale = -1;
        // init for getRecordScale
        scaleByRecord = new HashMap();
    }

    public String getNameAndArgs() {
        return "GridBagView";
    }

    /**
     * Unregisters each visible canvas as a property change listener of the panel and removes its
     * popup menu before dropping all of them, so the panel keeps no references to the canvases.
     */
    protected void destruct() {
        for (int i = 0; i < canvases.size(); i++) {
            ViewCanvas aC = (ViewCanvas) canvases.elementAt(i);
            panel.removePropertyChangeListener(aC);
            aC.removePopupMenu();
        }
        canvases.removeAllElements();
    }

    /**
     * Builds the view from the panel parameters in a fixed order: visible size, cell strings and
     * scripts, layout parsing, per-type defaults, arrays sized for the whole table, Swing
     * components for the visible window, storage size and finally the cell data. Each step reads
     * counts or arrays set by the earlier ones, so the steps cannot be reordered.
     */
    protected void init(ViewPanel panel, Window w) {
        this.panel = panel;
        cellFiller = new GridBagCellFiller(panel);
        labels = new Vector();
        checkboxes = new Vector();
        checkboxGroupList = new Vector();
        buttons = new Vector();
        textComponents = new Vector();
        imageButtons = new Vector();
        constraintsByCanvas = new HashMap();
        // get main visible dimensions
        int totalRows = computeRowCount();
        // headerColumns has not been set yet at this point, so totalRows is computed as if there
        // were no header cells.
        int totalCols = getColumnCount();
        {
            int tR = totalRows, tC = totalCols;
            String vRS, vCS;
            if((vRS = panel.getParameter("visibleRows")) != null) {
                tR = Integer.parseInt(vRS);
            }
            if((vCS = panel.getParameter("visibleCols")) != null) {
                tC = Integer.parseInt(vCS);
            }
            // visibleRows and visibleCols are read right after this call and are assigned only in
            // setVisibleSize; without the visibleRows or visibleCols parameter the whole table is
            // visible.
            panel.setVisibleSize(tR, tC);
        }
        // cell contents
        String[] cellValues = new String[totalRows * totalCols];
        {
            // cell0 falls back to "|" while every other cell parameter may stay null; fillCellData
            // gives the components of a null cell empty values and the hidden state.
            String cell0 = panel.getParameter("cell0");
            if(cell0 == null) {
                cell0 = "|";
            }
            cellValues[0] = cell0;
            // ... and the others
            for(int i = 1; i < cellValues.length; ++i) {
                cellValues[i] = panel.getParameter("cell" + i);
            }
        }

        // read molChanged params
        for (int i = 0; i < totalRows * totalCols; ++i) {
            // Each script is stored under its parameter name; updateRecord looks it up by
            // "molChanged" plus the record index.
            String parameterName = "molChanged" + i;
            String script = panel.getParameter(parameterName);
            if (script != null) {
                molChangedScripts.put(parameterName, script);
            }
        }

        {
            int visibleCells = visibleRows * visibleCols;

            // component type codes of the upper and lower layer
            String[] componentTypes = new String[2];

            // parsed layout values of the upper and lower layer
            int[][] layoutValues = new int[2][];

            // number of components by type (M, L, B, C, T, I)
            // in the upper and lower layer
            int[][] componentTypeCounts = new int[2][6];

            // compute layout params and number of components

            String layoutString[] = new String[2];

            // layoutH describes the header cells and layout the lower cells; index 0 and 1 of
            // these arrays stand for the upper and lower layer throughout init.
            layoutString[0] = panel.getParameter("layoutH");
            layoutString[1] = panel.getParameter("layout");

            // Legacy fallback: layout0 together with layout<visibleCols> gives both layers, but
            // when they are not both present layout0, possibly null, becomes the lower layout and
            // there is no header layer.
            if (layoutString[0] == null && layoutString[1] == null) {
                layoutString[0] = panel.getParameter("layout0");
                layoutString[1] = panel.getParameter("layout" + visibleCols);
                if (layoutString[0] != null && layoutString[1] != null) {
                    System.err.println("deprecated parameters: "
                                       + "layout0, layout" + visibleCols +
                                       "; use layoutH and layout instead");
                } else {
                    layoutString[1] = layoutString[0];
                    layoutString[0] = null;
                }
            }
            if (layoutString[1] == null) {
                // Traced through parseLayout: a cell of height 1 and width 1 with one molecule
                // canvas at row 0, column 0, spanning 1 x 1, centered, filling both ways, with
                // weights 1 and 1.
                layoutString[1] = ":1:1:M:0:0:1:1:c:b:1:1";
            }
            // parsing layout strings
            // parse layout from upper layer too
            if (layoutString[0] != null) {
                parseLayout(0, layoutString, componentTypes, layoutValues,
                            componentTypeCounts);
            } else {
                // anchor layout will use this row & column parameters
                layoutValues[0] = new int[2];
                componentTypes[0] = "";
                componentTypeCounts[0] = new int[6];
            }
            parseLayout(1, layoutString, componentTypes, layoutValues,
                        componentTypeCounts);

            int molCount = 0, labelCount = 0, buttonCount = 0, checkCount = 0, textCount = 0, imageCount =
                0;

            // With a header layer there is one visible header row of visibleCols cells
            // (headerRows) over totalCols header cells in the table (headerColumns), and topRow
            // starts at 1 so the first lower row is the first scrolled row; without one all three
            // are 0.
            headerRows = (layoutString[0] != null ? visibleCols : 0);
            headerColumns = (layoutString[0] != null ? totalCols : 0);
            topRow = (headerColumns > 0 ? 1 : 0);
            leftColumn = 0;

            // Fill up counter arrays.
            // index of componentTypeCounts: types (M, L, B, C, T, I)
            // index of the counter arrays: upper or lower layer
            canvasCounts = new int[2];
            labelCounts = new int[2];
            buttonCounts = new int[2];
            checkboxCounts = new int[2];
            textCounts = new int[2];
            imageCounts = new int[2];

            // First pass: per-layer type counts are summed so each per-type style array below has
            // one slot per type entry across both layers.
            for (int layer = 0; layer < 2; ++layer) {
                int[] componentCounts = componentTypeCounts[layer];
                molCount += (canvasCounts[layer] = componentCounts[0]);
                labelCount += (labelCounts[layer] = componentCounts[1]);
                buttonCount += (buttonCounts[layer] = componentCounts[2]);
                checkCount += (checkboxCounts[layer] = componentCounts[3]);
                textCount += (textCounts[layer] = componentCounts[4]);
                imageCount += (imageCounts[layer] = componentCounts[5]);
            }

            // allocate layer storage for style parameters
            labelFonts = new Font[labelCount];
            buttonFonts = new Font[buttonCount];
            buttonTitles = new String[buttonCount];
            buttonFrames = new String[buttonCount];
            checkboxFonts = new Font[checkCount];
            checkboxTitles = new String[checkCount];
            checkboxGroups = new int[checkCount];
            textFonts = new Font[textCount];
            textFlags = new short[textCount];

            // get default parameters string
            {
                // Header defaults come from paramH or legacy param0, lower defaults from param or
                // legacy param<headerColumns>.
                String strH;
                String strs[] = new String[2];
                if (headerColumns != 0) {
                    if ((strH = panel.getParameter("paramH")) == null &&
                        (strH = panel.getParameter("param0")) != null) {
                        System.err.println("deprecated parameter param0");
                    }
                    strs[0] = strH;
                }
                if ((strH = panel.getParameter("param")) == null) {
                    strH =
                        panel.getParameter("param" + headerColumns); // deprecated
                }
                if (strH == null) {
                    // The fallback only sizes molecule canvases, dividing the applet area by the
                    // visible grid; e.g. 600x400 with 3 visible columns and 2 visible rows gives
                    // width 200 and height 200, and without an applet 100x100 is used.
                    Dimension d;
                    Component c = panel.getApplet();
                    if (c != null) {
                        d = c.getSize();
                        d.width /= visibleCols;
                        d.height /= visibleRows;
                    } else {
                        d = new Dimension(100, 100);
                    }
                    strH = ":M:" + d.width + ":" + d.height;
                }
                strs[1] = strH;

                cellSizes = new Dimension[molCount];
                if (strs[0] != null) {
                    parseDefaults(strs[0], componentTypes[0],
                                  cellSizes, 0, 0, 0, 0, 0, 0); // upper layer
                }
                // The lower layer writes its type slots after the header ones, so the header
                // counts are passed as start offsets.
                if (strs[1] != null) {
                    parseDefaults(strs[1], componentTypes[1],
                                  cellSizes, canvasCounts[0], labelCounts[0],
                                  buttonCounts[0], checkboxCounts[0],
                                  textCounts[0], imageCounts[0]);
                    // lower layer
                }
            }

            // The number of components in the whole anchor layout.
            molCount = canvasCounts[0] * totalCols + canvasCounts[1] *
                       (totalRows * totalCols -
                        headerColumns);
            // Like molCount above, each count becomes the total for the whole table:
            // per-header-cell count times totalCols plus per-lower-cell count times the remaining
            // cells; e.g. 2 buttons per lower cell in a 4 x 4 table with a header gives 2 * (16 -
            // 4) = 24.
            labelCount = labelCounts[0] * totalCols + labelCounts[1] *
                         (totalRows * totalCols -
                          headerColumns);
            buttonCount =
                        buttonCounts[0] * totalCols +
                        buttonCounts[1] * (totalRows * totalCols -
                                           headerColumns);
            checkCount =
                         checkboxCounts[0] * totalCols +
                         checkboxCounts[1] * (totalRows * totalCols -
                                              headerColumns);
            textCount = textCounts[0] * totalCols + textCounts[1] *
                        (totalRows * totalCols - headerColumns);
            imageCount = imageCounts[0] * totalCols + imageCounts[1] *
                         (totalRows * totalCols -
                          headerColumns);

            // These arrays cover every component of the whole table and are indexed by absolute
            // index; checkboxActions has two slots per checkbox.
            cellFrames = new JFrame[imageCount];
            buttonPrefixes = new String[buttonCount];
            buttonActions = new String[buttonCount];
            checkboxActions = new String[checkCount << 1];

            if (panel.getDebug() != 0) {
                System.err.print("number of cells: ");
                System.err.println(totalRows * totalCols);
            }

            // init label, button, text arrays
            labelValues = new String[headerColumns * labelCounts[0]];
            // Button and checkbox data cover the whole table, while labelValues and textValues
            // cover only header components because lower-layer labels and texts are kept in the
            // storage.
            molStrings = new String[buttonCount];
            buttonStates = new byte[buttonCount];
            checkboxTexts = new String[checkCount][2];
            checkboxValues = new boolean[checkCount];
            checkboxStates = new byte[checkCount];
            textValues = new String[headerColumns * textCounts[0]];
            textEnabled = new boolean[headerColumns * textCounts[0]];
            imageSources = new String[imageCount][2];
            images = new Image[imageCount][2];
            imageArgs = new String[imageCount];

            // prepare cells
            buildComponents(componentTypes, layoutValues, cellSizes);

            // first the number of molecule components
            setNumRecords(molCount);
            // The storage gets one record per canvas of the whole table before fillCellData hands
            // the molecule strings to the panel.
            panel.initMolArrays(molCount, 1);
            // fill the labels, buttons, checkboxes and texts
            fillCellData(cellValues, componentTypes);

        }

        // Reset to the initial bar value of 0, so an event reporting 0 counts as a repeat and is
        // ignored.
        lastHorizontalEvent = 0;
        lastVerticalEvent = 0;
    } // end init

    /**
     * Forwards the "debug" callback to every visible canvas; nothing happens before the canvas
     * list exists.
     */
    protected void setDebug() {
        Vector aV = canvases;
        if (aV != null) {
            for (int i = 0; i < aV.size(); i++) {
                ((ViewCanvas) aV.elementAt(i)).callback("debug", null);
            }
        }
    }

    /**
     * Applies the panel's current cursor to every visible canvas.
     */
    protected void setMarvinCursor() {
        for (int i = 0; i < canvases.size(); i++) {
            ((ViewCanvas) canvases.elementAt(i)).
                    setCursor(panel.getCurrentCursor());
        }
    }

    /**
     * Lets each visible canvas rebuild its transient state; null entries are skipped.
     */
    protected void initTransientC() {
        if (canvases != null) {
            for (int i = 0; i < canvases.size(); i++) {
                ViewCanvas aC = (ViewCanvas) canvases.elementAt(i);
                if (aC != null) {
                    aC.initTransient();
                }
            }
        }
    }

    // this is true when the number of rows grow as records are loaded
    public boolean isIncrementable() {
        return false;
    }

    public MDocStorage getStorage() {
        return storage;
    }

    public CellFiller getCellFiller() {
        return cellFiller;
    }

    public ThreadSerializer getThreadSerializer() {
        return serializer;
    }

    public int getNumRecords() {
        return storage.getSize();
    }

    /**
     * Resizes the storage under its lock; only records added beyond the old size get atom and bond
     * sets from the panel, e.g. growing from 10 to 14 handles indices 10 to 13, and shrinking
     * handles none.
     */
    protected void setNumRecords(int numRecords) {
        synchronized (storage) {
            if (storage.getSize() != numRecords) {
                int last = Math.min(numRecords, storage.getSize());
                storage.setSize(numRecords);
                for (int i = last; i < numRecords; ++i) {
                    panel.setAtomAndBondSets(i);
                }
            }
        }
    }

    protected void storageSizeChanged(int oldSize, int newSize) {
    }

    /**
     * The listener recomputes the scroll maximum whenever the storage size changes;
     * setVerticalScrollBarMaximum moves the work to the event dispatch thread, so the callback may
     * come from any thread.
     */
    private void attachStorage(MDocStorage storage) {
        this.storage = storage;
        storage.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage ms, MDocument mdoc,
                                    int recordIdx) {
            }

            public void storageSizeChanged(MDocStorage ms, int oldSize, int newSize) {
                setVerticalScrollBarMaximum(computeScrollMax());
            }
        });
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    /**
     * Stores the document under the storage lock and, when the store grew the storage, updates the
     * scroll maximum right away; an open window of the record then gets the document for its new
     * title.
     */
    protected void setMainDocumentInRecord(final int recordIdx,
                                           MDocument mdoc) {
        synchronized (storage) {
            int oldNum = storage.getSize();
            storage.storeMainDoc(mdoc, recordIdx);
            // update scrollbars immediately in order to behave correctly
            if (storage.getSize() > oldNum) {
                setVerticalScrollBarMaximum(computeScrollMax());
            }
            // title has been changed
            Window frame = getFrame(recordIdx);
            if (frame != null) {
                ((CallbackIface) frame).callback("setTitle", mdoc);
            }
        }
    }

    // Updates the table canvas of the record. The stored painter is passed to the
    // canvas only if explicitPainter is set.
    protected void initMainDocumentInRecord(final int recordIdx,
                                            boolean explicitPainter) {
        // Nothing happens when the record has no visible canvas; a missing or cancelled record is
        // reported and shown as a null document.
        final ViewCanvas canvas = getCanvas(recordIdx);
        if(canvas != null) {
            MDocument mdoc = null;
            try {
                mdoc = getDocument(recordIdx, 0, null);
            } catch(MDocStorage.RecordUnavailableException ex) {
                panel.getErrorDisplay().error("Cannot get non-existent record", ex);
            } catch(MDocStorage.CancellationException ex) {
                panel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
            }
            MolPainter painter = getMolPainter(recordIdx);
            canvas.setDocument(mdoc, explicitPainter ? painter : null, recordIdx);
            canvas.setCenter(getMolCenter(recordIdx));
            canvas.setReqScale(getRecordScale(recordIdx));
            panel.setAnimatedIfNeeded(recordIdx);
            // draw the document immediately in order to avoid displaying the old molecule
            canvas.repaint();
        }
    }

    /**
     * Cancellation and I/O failures are reported through the panel and turned into null, so
     * callers only have to handle RecordUnavailableException.
     */
    protected MDocument getMainDocumentInRecord(int recordIdx) throws MDocStorage.RecordUnavailableException {
        try {
            synchronized (storage) {
                return storage.getMainDoc(recordIdx, null);
            }
        } catch(MDocStorage.CancellationException ex) {
            panel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
            return null;
        } catch(IOException ex) {
            panel.getErrorDisplay().error("Cannot get document in record", ex);
            return null;
        }
    }

    /**
     * A record holds a single molecule, so only molIdx 0 yields a document; negative record
     * indices give null without touching the storage, and opMon is passed to the storage for the
     * load.
     */
    protected MDocument getDocument(int recordIdx, int molIdx, MProgressMonitor opMon)
           throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        if (recordIdx < 0) {
            return null;
        }
        if (molIdx != 0) {
            return null;
        }
        try {
            synchronized (storage) {
                return storage.getMainDoc(recordIdx, opMon);
            }
        } catch(IOException ex) {
            panel.getErrorDisplay().error("Cannot get document in record", ex);
            return null;
        }
    }

    /**
     * Only molIdx 0 is stored, matching the single molecule per record that getDocument serves.
     */
    protected void setDocument(int recordIdx, int molIdx, MDocument mdoc) {
        if (molIdx == 0) {
            synchronized (storage) {
                storage.storeMainDoc(mdoc, recordIdx);
            }
        }
    }

    protected void setMolPainter(int recordIdx, int molIdx, MolPainter painter) {
        if (molIdx == 0) {
            synchronized (storage) {
                storage.setMolPainter(recordIdx, null, painter);
            }
        }
    }

    public MolPainter getMolPainter(int recordIdx) {
        return storage.getMolPainter(recordIdx, null);
    }

    /**
     * Updates the stored center and, when the record is visible, its canvas at once.
     */
    public void setMolCenter(int recordIdx, DPoint3 p) {
        synchronized (storage) {
            storage.setMolCenter(recordIdx, null, p);
        }
        final ViewCanvas canvas = getCanvas(recordIdx);
        if (canvas != null) {
            canvas.setCenter(p);
        }
    }

    /**
     * Returns a new DPoint3 built from the stored point, or a default DPoint3 when none is stored,
     * so callers never receive null.
     */
    public DPoint3 getMolCenter(int recordIdx) {
        DPoint3 p = storage.getMolCenter(recordIdx, null);
        return p != null ? new DPoint3(p) : new DPoint3();
    }

    /**
     * Recreates the transient frame and image caches sized by imageSources; cached images are
     * loaded again on demand by updateImages and mouseReleasedOver.
     */
    private void allocateFrames() {
        if (imageSources != null) {
            cellFrames = new JFrame[imageSources.length];
            images = new Image[imageSources.length][2];
        }
    }

    /**
     * A null document becomes an empty molecule. Otherwise atom indices saved in the storage are
     * marked selected in every primary molecule where they are in range, the saved list is cleared
     * so it is applied once, and the set palettes are filled.
     */
    protected void molLoaded(MDocument molDoc, int recordIdx) {
        if (molDoc == null) {
            setMainDocumentInRecord(recordIdx, new MDocument(new Molecule()));
        } else {
            setMainDocumentInRecord(recordIdx, molDoc);
            // post setMol procedures (filling palettes)
            int[] a;
            synchronized (storage) {
                a = storage.getSelectedAtoms(recordIdx, null);
            }
            Molecule[] doc = molDoc.getPrimaryMolecules();
            if (a != null) {
                for (int i = 0; i < a.length; ++i) {
                    int s = a[i];
                    for (int j = 0; j < doc.length; ++j) {
                        if (s >= 0 && s < doc[j].getNodeCount()) {
                            doc[j].getAtom(s).setSelected(true);
                        }
                    }
                }
            }
            synchronized (storage) {
                storage.setSelectedAtoms(recordIdx, null, null);
            }
            fillSetPalettes(doc, recordIdx);
        }
    }

    /**
     * Only a null column addresses the main document of the record given as row.
     */
    protected void setValueAt(Object aValue, int row, String column) {
        if (column == null) {
            molLoaded((MDocument) aValue, row);
        }
    }

    /**
     * With one molecule per record, r equals rowIndex and n is 0. A loaded document is changed
     * directly and its canvas repainted; when no document is available, including after a
     * cancelled load, the value is recorded in the storage instead.
     */
    public void setAtomSetSeq(int rowIndex, int atomIndex, int setSeq) {
        int rN = getNumMoleculesInRecord();
        int r = rowIndex / rN;
        int n = rowIndex - r * rN;
        MDocument mdoc = null;
        try {
            mdoc = getDocument(r, n, null);
        } catch(MDocStorage.RecordUnavailableException ex) {
            panel.getErrorDisplay().error("Cannot set atom set sequence numbers in non-existent record", ex);
            return;
        } catch(MDocStorage.CancellationException ex) {
            ;
        }
        Molecule[] doc = mdoc != null ? mdoc.getPrimaryMolecules() : null;
        if(doc != null) {
            for(int i = 0; i < doc.length; ++i) {
                doc[i].getAtom(atomIndex).setSetSeq(setSeq);
            }
            final ViewCanvas canvas = getCanvas(rowIndex);
            if(canvas != null) {
                canvas.repaint();
            }
        } else {
            synchronized(storage) {
                storage.setAtomSetSeq(rowIndex, null, atomIndex, setSeq);
            }
        }
    }

    public void setBondSetSeq(int rowIndex, int atomIndex1, int atomIndex2, int setSeq) {
        // Ordering the pair puts the smaller atom index first, both for the bond table lookup and
        // for the storage call.
        if (atomIndex2 < atomIndex1) {
            int h = atomIndex2;
            atomIndex2 = atomIndex1;
            atomIndex1 = h;
        }
        int rN = getNumMoleculesInRecord();
        int r = rowIndex / rN;
        int n = rowIndex - r * rN;
        MDocument mdoc = null;
        try {
            mdoc = getDocument(r, n, null);
        } catch(MDocStorage.RecordUnavailableException ex) {
            panel.getErrorDisplay().error("Cannot get non-existent record", ex);
            return;
        } catch(MDocStorage.CancellationException ex) {
            ;
        }
        Molecule[] doc = mdoc != null ? mdoc.getPrimaryMolecules() : null;
        if (doc != null) {
            for (int i = 0; i < doc.length; ++i) {
                // btab gives the index of the bond between two atoms, used to reach the bond
                // itself.
                int[][] btab = doc[i].getBtab();
                int bN = btab[atomIndex1][atomIndex2];
                doc[i].getBond(bN).setSetSeq(setSeq);
            }
            final ViewCanvas canvas = getCanvas(rowIndex);
            if (canvas != null) {
                canvas.repaint();
            }
        } else {
            synchronized(storage) {
                storage.setBondSetSeq(rowIndex, null, atomIndex1, atomIndex2, setSeq);
            }
        }
    }

    /**
     * Same scheme as setAtomSetSeq, but every bond of every non-empty molecule gets the set
     * sequence number.
     */
    public void setBondSetSeqAll(int i, int setSeq) {
        int rN = getNumMoleculesInRecord();
        int r = i / rN;
        int n = i - r * rN;
        MDocument mdoc = null;
        try {
            mdoc = getDocument(r, n, null);
        } catch(MDocStorage.RecordUnavailableException ex) {
            panel.getErrorDisplay().error("Cannot set bond set sequence numbers in non-existent record", ex);
            return;
        } catch(MDocStorage.CancellationException ex) {
            ;
        }
        if (mdoc != null) {
            Molecule[] doc = mdoc.getAllNonEmptyMolecules();
            for (int j = 0; j < doc.length; ++j) {
                for (int bN = 0; bN < doc[j].getBondCount(); bN++) {
                    doc[j].getBond(bN).setSetSeq(setSeq);
                }
            }
            final ViewCanvas canvas = getCanvas(i);
            if (canvas != null) {
                canvas.repaint();
            }
        } else {
            synchronized(storage) {
                storage.setBondSetSeqAll(i, null, setSeq);
            }
        }
    }

    /**
     * The storage applies its saved set sequences to the molecules under its lock, and each
     * molecule is then passed to the shared painter settings of the panel.
     */
    private void fillSetPalettes(Molecule doc[], int n) {
        synchronized(storage) {
            storage.doSetSetSeqs(doc, n, null);
        }
        for (int j = 0; j < doc.length; ++j) {
            panel.painterCommon.
                    fillUnsetSetPaletteInDoc(doc[j]);
        }
    }

    /**
     * Priority: an explicit per-record scale, then the view-wide winScale when positive, then the
     * panel's scale; e.g. with no entry and winScale -1 the panel's value is returned.
     */
    private double getRecordScale(int recordIdx) {
        Double explicitScale = (Double) scaleByRecord.get(new Integer(recordIdx));
        return explicitScale != null ? explicitScale.doubleValue() : winScale > 0 ? winScale : panel.getWinScale();
    }

    protected void setWinScale(double newWinScale) {
        winScale = newWinScale;
    }

    /**
     * Entries are only added or replaced in this class, so a per-record scale keeps overriding
     * later view-wide changes.
     */
    protected void setWinScale(int recordIdx, double aScale) {
        scaleByRecord.put(new Integer(recordIdx), new Double(aScale));
    }

    /**
     * Enables or disables the window action of each position's canvas; positions without a visible
     * canvas are skipped.
     */
    protected void setDetachable(boolean detachable) {
        for (int i = 0; i < getCellCount(); i++) {
            ViewCanvas canvas = getCanvas(i);
            if (canvas != null) {
                canvas.getWindowAction().setEnabled(detachable);
            }
        }
    }

    /**
     * Moves the canvas of a position between the table and its own window. Windowed mode needs a
     * visible canvas with a document and creates the frame once per visible slot; mode 0 fits the
     * painter back to the table cell, re-adds the canvas with its stored constraints and releases
     * the frame.
     */
    protected void setWinmode(int mode, int pos) {
        ViewCanvas canvas = getCanvas(pos);
        if (canvas == null) {
            return;
        }
        MDocument mdoc = canvas.getDocument();
        Window frame = getFrame(pos);

        if ((mode == MODE_WINDOWED) && (mdoc != null)) {
            if (frame == null) {
                CallbackIface cbface = null;
                try {
                    Window parent = SwingUtilities.getWindowAncestor(panel);
                    // The frame class is loaded by name; when the panel's window is a Dialog or
                    // Frame, that window is passed to the matching constructor as owner.
                    if (!(parent instanceof Dialog) && !(parent instanceof Frame)) {
                        cbface = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", panel);
                    } else {
                        Object args[] = { parent };
                        Class types[] = { parent instanceof Dialog ? Dialog.class : Frame.class };
                        try {
                            cbface = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", types, args, panel);
                        } catch (ExceptionInInitializerError e) {
                            Throwable ee = e.getCause();
                            if (ee instanceof SecurityException) {
                                throw (SecurityException) ee;
                            }
                            throw e;
                        } catch (Throwable t) {
                            cbface = null;
                            panel.getErrorDisplay().error("Cannot open the window of the record", t);
                        }
                    }
                } catch (SecurityException e) {
                    panel.getErrorDisplay().firewallError(e, null);
                }
                // The frame gets its index and panel before init, and the title from the document
                // last.
                if (cbface != null) {
                    cbface.callback("setIndex", new Integer(pos));
                    cbface.callback("setViewPanel", panel);
                    cbface.callback("init", null);
                    cbface.callback("setTitle", mdoc);
                }
                // When loading failed, frame is null from here on, so the canvas is neither
                // removed from the table nor shown in a window below.
                frame = (Window) cbface;
                setFrame(pos, (Window) cbface);
            }
            canvas.setReqScale(getRecordScale(pos));
        }

        if (frame != null) {
            // The canvas is taken out of the grid before the window receives it.
            panel.remove(canvas);
            // mode changes
            if (mode == MODE_WINDOWED) {
                // set window panel font (picked up from the host)
                final Font font = panel.getFont();
                if (frame instanceof RootPaneContainer) {
                    ((RootPaneContainer) frame).getContentPane().setFont(font);
                }
                ((CallbackIface) frame).callback("setViewCanvas", canvas);
                frame.pack();
                panel.showWindow(frame);
                ViewPanel.changeFocus(frame);
            }
        }

        // Back to the table: the painter's bounds are recomputed for the record's document and the
        // painter is fitted to the cell size before the canvas is re-added.
        if (mode == 0) {
            MolPainter painter = canvas.getPainter();
            if (painter != null) {
                MDocument mdoc0 = null;
                try {
                    mdoc0 = getDocument(pos, 0, null);
                } catch(MDocStorage.RecordUnavailableException ex) {
                } catch(MDocStorage.CancellationException ex) {
                    panel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
                }
                painter.setBoundsFor(mdoc0);
                unsetWinmode(pos, painter, panel.getTabScaleSimple());
            }
            addCanvasAgain(pos, 0);
            panel.validate();
            if (frame != null) {
                panel.unregWindow(frame);
                setFrame(pos, null);
            }
        }
        panel.repaint();
    }

    /**
     * frames is indexed by visible canvas index; an invisible position, or an ArithmeticException
     * from a zero divisor in toCellIndex, gives null.
     */
    public Window getFrame(int pos) {
        int n = -1;
        try {
            n = toCellIndex(pos, canvasCounts);
        } catch (ArithmeticException e) {
            return null;
        }
        return n >= 0 && n < frames.length ? frames[n] : null;
    }

    private void setFrame(int pos, Window frame) {
        int n = -1;
        try {
            n = toCellIndex(pos, canvasCounts);
        } catch (ArithmeticException e) {
            return;
        }
        if (n >= 0 && n < frames.length) {
            frames[n] = frame;
        }
    }

    /**
     * Runs the record's molChanged script on a new thread, so the caller does not wait for it;
     * records without a script do nothing.
     */
    protected void updateRecord(int recordIdx) {
        String script = (String)molChangedScripts.get("molChanged" + recordIdx);
        if(script != null) {
            new Thread() {
                public void run() {
                    panel.js(script);
                }
            }.start();
        }
    }

    protected void repaintMolComponent(final int index) {
        final ViewCanvas canvas = getCanvas(index);
        if (canvas != null) {
            canvas.repaint();
        }
    }

    protected void repaintMols() {
        Vector aV = canvases;
        if (aV != null) {
            for (int i = 0; i < aV.size(); i++) {
                ((ViewCanvas) aV.elementAt(i)).repaint();
            }
        }
    }

    /**
     * Before resizing, every visible lower cell is switched back to table mode so no window stays
     * tied to a slot of the old grid; the border lines and the frames array are then rebuilt for
     * the new size, which leaves every frame slot empty.
     */
    public void setVisibleSize(int rows, int cols) {
        if (frames != null) {
            // visible rows of the whole table that contain molecules
            final int totalCols = getColumnCount();
            // Table rows from topRow up to this bound are on screen; the header row is not
            // scrolled and is taken off, e.g. topRow 1, 3 visible rows and a header give rows 1
            // and 2.
            final int visRows = topRow + visibleRows - headerColumns / totalCols;
            for (int i = topRow; i < visRows; ++i) {
                for (int j = leftColumn; j < leftColumn + visibleCols; ++j) {
                    // The cell index is headerColumns + (row - header row count) * totalCols +
                    // column; e.g. row 2, column 1, 4 columns and a header of 4 cells give 4 + 4 +
                    // 1 = 9.
                    setWinmode(0, headerColumns + (i - headerColumns / totalCols) * totalCols + j);
                }
            }
        }
        visibleRows = rows;
        visibleCols = cols;

        // build lines
        {
            final int borderWidth = panel.getBorderWidth();

            if (rows > 1) {
                rowBorders = new ViewCanvas[rows - 1][cols];
                final Color borderColor = panel.getBorderColor();
                // init
                for (int i = 0; i < rowBorders.length; i++) {
                    for (int j = 0; j < cols; j++) {
                        ViewCanvas newLine = new ViewCanvas();
                        rowBorders[i][j] = newLine;
                        newLine.setOpaque(true);
                        newLine.setBackground(borderColor);
                        newLine.setReqSize(new Dimension(0, borderWidth));
                    }
                }
            } else {
                rowBorders = null;
            }
            if (cols > 1) {
                columnBorders = new ViewCanvas[rows][cols - 1];
                final Color borderColor = panel.getBorderColor();
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < columnBorders[i].length; j++) {
                        ViewCanvas newLine = new ViewCanvas();
                        columnBorders[i][j] = newLine;
                        newLine.setOpaque(true);
                        newLine.setBackground(borderColor);
                        newLine.setReqSize(new Dimension(borderWidth, 0));
                    }
                }
            } else {
                columnBorders = null;
            }
        }

        frames = new Window[rows * cols];
    }

    /**
     * Shows a record in the visible canvas visIdx: a painter is created and stored for the record
     * when it has none, and the document is fetched under a modal progress dialog; storage
     * exceptions propagate to the caller.
     */
    public void setVisibleCanvas(MolPainterCommon common, int visIdx, int recordIdx)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        super.setVisibleCanvas(common, visIdx, recordIdx);
        MolPainter painter = getMolPainter(recordIdx);
        if (painter == null) {
            painter = new MolPainter(common);
            setMolPainter(recordIdx, 0, painter);
        }
        MDialogProgressMonitor monitor = new MDialogProgressMonitor(panel, "Filling table.");
        monitor.setModal(true);
        MDocument mdoc = getDocument(recordIdx, 0, monitor);
        ViewCanvas canvas = (ViewCanvas) canvases.elementAt(visIdx);
        canvas.setDocument(mdoc, painter, recordIdx);
        canvas.setCenter(getMolCenter(recordIdx));
        canvas.repaint();
    }

    // displays an empty molecule in the canvas instead of a stale one
    private void showEmptyMolecule(int visIdx, int recordIdx) {
        MolPainter painter = getMolPainter(recordIdx);
        if (painter == null) {
            painter = new MolPainter(panel.painterCommon);
            setMolPainter(recordIdx, 0, painter);
        }
        ViewCanvas canvas = (ViewCanvas) canvases.elementAt(visIdx);
        // A painter is still ensured for the record so later painting finds one, and the center is
        // reset to 0, 0, 0.
        canvas.setDocument(new MDocument(new Molecule()), painter, recordIdx);
        canvas.setCenter(new DPoint3(0.0, 0.0, 0.0));
        canvas.repaint();
    }

    public void setAnimated(int pos, boolean animated) {
    }

    public ViewCanvas getCanvas(int pos) {
        int n = -1;
        try {
            n = toCellIndex(pos, canvasCounts);
        } catch (ArithmeticException e) {
            return null;
        }
        final int size = canvases.size();
        return n >= 0 && n < size ? (ViewCanvas) canvases.elementAt(n) : null;
    }

    /**
     * Disabling switches off each visible component; enabling restores each from its stored state
     * instead of enabling all, so hidden or action-less buttons and checkboxes and disabled texts
     * stay disabled.
     */
    protected void setTableContentsEnabled(boolean enabled) {
        final int canvasCount = canvases.size();
        for (int i = 0; i < canvasCount; i++) {
            ((ViewCanvas) canvases.elementAt(i)).setEnabled(enabled);
        }
        final int buttonCount = buttons.size();
        for (int i = 0; i < buttonCount; i++) {
            if (enabled) {
                // Buttons are re-enabled according to their stored actions, not all at once; cells
                // past the arrays, added as the table grew, have none and stay disabled.
                int n = toAbsoluteIndex(i, buttonCounts);
                if (n < buttonActions.length) {
                    setActionB(n, buttonActions[n]);
                }
            } else {
                ((MolButton) buttons.elementAt(i)).setEnabled(false);
            }
        }
        final int checkboxCount = checkboxes.size();
        for (int i = 0; i < checkboxCount; i++) {
            if (enabled) {
                // the action index of the checkbox's unselected state
                int n = toAbsoluteIndex(i, checkboxCounts) << 1;
                // setActionC stores the same action again and recomputes the enabled flag from
                // both actions of the checkbox.
                if (n < checkboxActions.length) {
                    setActionC(n, checkboxActions[n]);
                }
            } else {
                ((MolButton) checkboxes.elementAt(i)).setEnabled(false);
            }
        }
        final int textCount = textComponents.size();
        for (int i = 0; i < textCount; i++) {
            JTextComponent text = (JTextComponent) textComponents.elementAt(i);
            if (enabled) {
                // Texts follow their stored enabled flag, kept locally for header texts and in the
                // storage otherwise.
                text.setEnabled(isTextEnabled(toAbsoluteIndex(i, textCounts)));
            } else {
                text.setEnabled(enabled);
            }
        }
        final int imageCount = imageButtons.size();
        for (int i = 0; i < imageCount; i++) {
            ((MolButton) imageButtons.elementAt(i)).setEnabled(enabled);
        }
    }

    protected void removeCellFromPanel(int pos) {
        final ViewCanvas canvas = getCanvas(pos);
        if (canvas != null) {
            panel.remove(canvas);
        }
    }

    /**
     * Used when a canvas returns from its window: winmode 0 and the constraints recorded in
     * buildComponents put it back into its original grid slot.
     */
    protected void addCanvasAgain(int pos, int molIdx) {
        final ViewCanvas canvas = getCanvas(pos);
        if (canvas != null) {
            canvas.setWinmode(0);
            addWithConstraints(canvas, (GridBagConstraints) constraintsByCanvas.get(canvas));
        }
    }

    /**
     * setConstraints stores a copy of gc, so buildComponents can keep reusing one
     * GridBagConstraints object for every component.
     */
    private void addWithConstraints(Component comp, GridBagConstraints gc) {
        GridBagLayout layout = (GridBagLayout) panel.getLayout();
        panel.add(comp);
        layout.setConstraints(comp, gc);
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public int getVisibleCols() {
        return visibleCols;
    }

    public int getVisibleCellIndex(int pos) {
        return toCellIndex(pos, canvasCounts);
    }

    public int getAbsoluteCellIndex(int n) {
        return toAbsoluteIndex(n, canvasCounts);
    }

    /**
     * Resizes every border line to the new thickness, horizontal lines by height and vertical ones
     * by width, then revalidates the panel once.
     */
    public void setBorderWidth(int width) {
        if (rowBorders != null) {
            for (int i = 0; i < rowBorders.length; i++) {
                for (int j = 0; j < rowBorders[i].length; j++) {
                    ViewCanvas line = rowBorders[i][j];
                    line.setReqSize(new Dimension(0, width));
                    line.invalidate();
                }
            }
        }
        if (columnBorders != null) {
            for (int i = 0; i < columnBorders.length; i++) {
                for (int j = 0; j < columnBorders[i].length; j++) {
                    ViewCanvas line = columnBorders[i][j];
                    line.setReqSize(new Dimension(width, 0));
                    line.invalidate();
                }
            }
        }
        panel.validate();
    }

    /**
     * A visible label is read from its component; otherwise the stored value is returned.
     */
    public String getL(int pos) {
        int n = toCellIndex(pos, labelCounts);
        if (n >= 0) {
            return ((JLabel) labels.elementAt(n)).getText();
        }
        return getStoredLabel(pos);
    }

    // header labels are stored locally, the others in the storage
    private String getStoredLabel(int pos) {
        // Null counters count one label per cell. Example with labelCounts {1, 2} and 4 header
        // cells: pos 9 gives n 5, which is label 1 of record 2 in the storage.
        int upperCounter = labelCounts != null ? labelCounts[0] : 1;
        int lowerCounter = labelCounts != null ? labelCounts[1] : 1;
        if (pos < headerColumns * upperCounter) {
            return labelValues[pos];
        }
        int n = pos - headerColumns * upperCounter;
        return storage.getL(n / lowerCounter, n % lowerCounter);
    }

    /**
     * Updates the visible component when there is one and always the stored value, so the text
     * survives scrolling.
     */
    public void setL(int pos, String text) {
        int n = toCellIndex(pos, labelCounts);
        if (n >= 0) {
            ((JLabel) labels.elementAt(n)).setText(text);
        }
        storeLabel(pos, text);
        panel.validate();
    }

    private void storeLabel(int pos, String text) {
        int upperCounter = labelCounts != null ? labelCounts[0] : 1;
        int lowerCounter = labelCounts != null ? labelCounts[1] : 1;
        if (pos < headerColumns * upperCounter) {
            labelValues[pos] = text;
        } else {
            int n = pos - headerColumns * upperCounter;
            synchronized (storage) {
                storage.setL(n / lowerCounter, n % lowerCounter, text);
            }
        }
    }

    /**
     * pos is an absolute button index: a non-empty action enables the button (state 2), an empty
     * one shows it disabled (1) and null hides it (0); only a visible component is touched.
     */
    public void setActionB(int pos, String action) {
        buttonActions[pos] = action;
        int n = toCellIndex(pos, buttonCounts);
        boolean enabled = action != null && action.length() != 0;
        buttonStates[pos] = enabled ? (byte) 2 : action != null ? (byte) 1 : (byte) 0;
        if (n >= 0) {
            ((MolButton) buttons.elementAt(n)).setEnabled(enabled);
        }
    }

    // pos is the action index: checkbox index * 2 + 1 for the selected state
    public void setActionC(int pos, String action) {
        // The checkbox stays enabled while either of its two actions is non-empty and is hidden
        // only when both are null; e.g. pos 5 pairs with slot 4, both belonging to checkbox 2.
        checkboxActions[pos] = action;
        String otherAction = checkboxActions[pos ^ 1];
        boolean present = action != null || otherAction != null;
        boolean enabled = (action != null && action.length() != 0)
                || (otherAction != null && otherAction.length() != 0);
        int checkboxIdx = pos >> 1;
        checkboxStates[checkboxIdx] = enabled ? (byte) 2 : present ? (byte) 1 : (byte) 0;
        int n = toCellIndex(checkboxIdx, checkboxCounts);
        if (n >= 0) {
            ((MolButton) checkboxes.elementAt(n)).setEnabled(enabled);
        }
    }

    /**
     * A visible checkbox reports its live selection; otherwise the value last saved by
     * saveCheckboxState or setC is returned.
     */
    public boolean getC(int pos) {
        int n = toCellIndex(pos, checkboxCounts);
        if (n >= 0) {
            return ((MolButton) checkboxes.elementAt(n)).isSelected();
        }
        return checkboxValues[pos];
    }

    /**
     * The value is stored first so it also holds for a checkbox scrolled out of view.
     */
    public void setC(int pos, boolean selected) {
        checkboxValues[pos] = selected;
        int n = toCellIndex(pos, checkboxCounts);
        if (n >= 0) {
            ((MolButton) checkboxes.elementAt(n)).setSelected(selected);
        }
    }

    public String getT(int pos) {
        int n = toCellIndex(pos, textCounts);
        if (n >= 0) {
            return ((JTextComponent) textComponents.elementAt(n)).getText();
        }
        return getStoredText(pos);
    }

    // header texts are stored locally, the others in the storage
    private String getStoredText(int pos) {
        int upperCounter = textCounts != null ? textCounts[0] : 1;
        int lowerCounter = textCounts != null ? textCounts[1] : 1;
        if (pos < headerColumns * upperCounter) {
            return textValues[pos];
        }
        int n = pos - headerColumns * upperCounter;
        return storage.getT(n / lowerCounter, n % lowerCounter);
    }

    /**
     * A null text disables the field and shows it empty; the stored text, the enabled flag and a
     * visible component are updated together.
     */
    public void setT(int pos, String text) {
        boolean enabled = text != null;
        String value = enabled ? text : "";
        setStoredText(pos, value);
        setTextEnabled(pos, enabled);
        int n = toCellIndex(pos, textCounts);
        if (n >= 0) {
            JTextComponent textComponent = (JTextComponent) textComponents.elementAt(n);
            textComponent.setEnabled(enabled);
            textComponent.setText(value);
        }
    }

    private void setStoredText(int pos, String text) {
        int upperCounter = textCounts != null ? textCounts[0] : 1;
        int lowerCounter = textCounts != null ? textCounts[1] : 1;
        if (pos < headerColumns * upperCounter) {
            textValues[pos] = text;
        } else {
            int n = pos - headerColumns * upperCounter;
            synchronized (storage) {
                storage.setT(n / lowerCounter, n % lowerCounter, text);
            }
        }
    }

    /**
     * Header flags come from textEnabled, the others from the storage with the same record and
     * index split as getStoredLabel.
     */
    private boolean isTextEnabled(int pos) {
        int upperCounter = textCounts != null ? textCounts[0] : 1;
        int lowerCounter = textCounts != null ? textCounts[1] : 1;
        if (pos < headerColumns * upperCounter) {
            return textEnabled[pos];
        }
        int n = pos - headerColumns * upperCounter;
        return storage.isEnabledT(n / lowerCounter, n % lowerCounter);
    }

    private void setTextEnabled(int pos, boolean enabled) {
        int upperCounter = textCounts != null ? textCounts[0] : 1;
        int lowerCounter = textCounts != null ? textCounts[1] : 1;
        if (pos < headerColumns * upperCounter) {
            textEnabled[pos] = enabled;
        } else {
            int n = pos - headerColumns * upperCounter;
            synchronized (storage) {
                storage.setEnabledT(n / lowerCounter, n % lowerCounter, enabled);
            }
        }
    }

    /**
     * n is a visible index into the button list, not an absolute button index.
     */
    public AbstractButton getVisibleButtonB(int n) {
        return (AbstractButton) buttons.elementAt(n);
    }

    public AbstractButton getVisibleButtonC(int n) {
        return (AbstractButton) checkboxes.elementAt(n);
    }

    public int indexOfButtonC(AbstractButton button) {
        return checkboxes.indexOf(button);
    }

    public int indexOfButtonB(AbstractButton button) {
        return buttons.indexOf(button);
    }

    /**
     * Fits the painter to the cell size of the canvas type at pos: header canvases cycle through
     * the first canvasCounts[0] sizes, lower ones through the next canvasCounts[1], e.g. counts
     * {0, 2} and pos 5 use size slot 1. A header position without header canvases is skipped, and
     * a scale of 0 or less means the largest scale that fits.
     */
    public void unsetWinmode(int pos, MolPainter painter, double scale) {
        final int headerCanvases = headerColumns * canvasCounts[0];
        int n;
        if (pos < headerCanvases) {
            n = canvasCounts[0] != 0 ? pos % canvasCounts[0] : -1;
        } else {
            n = canvasCounts[0] + (pos - headerCanvases) % canvasCounts[1];
        }
        if (n >= 0) {
            Dimension size = cellSizes[n];
            painter.setScreen(size);
            painter.setScale(scale > 0.0 ? scale : painter.maxScale(size));
        }
    }

    /**
     * pos is a cell index of the whole table, and n the absolute index of its first canvas, e.g.
     * canvasCounts {1, 2}, 4 header cells and pos 6 give 4 + 2 * 2 = 8. Each visible canvas of the
     * cell is loaded through the panel, then the other component types are refreshed; a missing
     * record blanks the remaining canvases, still refreshes the rest and rethrows, while
     * cancellation is rethrown at once.
     */
    protected void setVisibleCell(int pos) throws MDocStorage.RecordUnavailableException,
                                                  MDocStorage.CancellationException {
        int headerRows = pos < headerColumns ? pos : headerColumns;
        int variableRows = pos < headerColumns ? 0 : pos - headerColumns;
        int n = canvasCounts[0] * headerRows + canvasCounts[1] * variableRows;
        // 0: header; 1: variable
        int headerOr = pos < headerColumns ? 0 : 1;
        for (int j = 0; j < canvasCounts[headerOr]; ++j) {
            final int count = n + j;
            final int visPos = toCellIndex(count, canvasCounts);
            // Visibility in toCellIndex depends only on the cell, so all components of a cell are
            // visible together and the first invisible one ends the loop.
            if (visPos < 0) {
                break;
            }
            try {
                panel.setVisibleCanvas(visPos, count); // count -> index
            } catch (MDocStorage.RecordUnavailableException e) {
                // The ViewCanvas does not contain the correct molecule.
                // Display the empty molecule there instead of the stale molecule.
                for (int r = j; r < canvasCounts[headerOr]; ++r) {
                    int rCount = n + r;
                    showEmptyMolecule(toCellIndex(rCount, canvasCounts), rCount);
                }
                // The rest of the method is unaffected by the exception.
                updateLabels(pos);
                updateButtons(pos);
                updateCheckboxes(pos);
                updateTexts(pos);
                updateImages(pos);
                throw e;
            } catch(MDocStorage.CancellationException e) {
                throw e; // rethrow
            }
        }
        updateLabels(pos);
        updateButtons(pos);
        updateCheckboxes(pos);
        updateTexts(pos);
        updateImages(pos);
    }

    /**
     * Indices beyond the records now in the storage get empty text, so no stale label from the
     * previous position remains; e.g. 1 label per header cell, 4 header cells, 2 per lower cell
     * and 10 records blank every index from 24 on.
     */
    private void updateLabels(int pos) {
        int headerRows = pos < headerColumns ? pos : headerColumns;
        int variableRows = pos < headerColumns ? 0 : pos - headerColumns;
        int n = labelCounts[0] * headerRows + labelCounts[1] * variableRows;
        // 0: header; 1: variable
        int headerOr = pos < headerColumns ? 0 : 1;
        for (int j = 0; j < labelCounts[headerOr]; ++j) {
            int visPos = toCellIndex(n + j, labelCounts);
            if (visPos < 0) {
                break;
            }
            JLabel label = (JLabel) labels.elementAt(visPos);
            if (n + j < headerColumns * labelCounts[0] + storage.getSize() *
                labelCounts[1]) {
                label.setText(getStoredLabel(n + j));
            } else {
                label.setText("");
            }
        }
    }

    /**
     * Buttons are enabled only in state 2 and show their text unless hidden; indices past the
     * button arrays get a disabled button with empty text.
     */
    private void updateButtons(int pos) {
        int headerRows = pos < headerColumns ? pos : headerColumns;
        int variableRows = pos < headerColumns ? 0 : pos - headerColumns;
        int n = buttonCounts[0] * headerRows + buttonCounts[1] * variableRows;
        // 0: header; 1: variable
        int headerOr = pos < headerColumns ? 0 : 1;
        for (int j = 0; j < buttonCounts[headerOr]; ++j) {
            int visPos = toCellIndex(n + j, buttonCounts);
            if (visPos < 0) {
                break;
            }
            MolButton button = (MolButton) buttons.elementAt(visPos);
            button.setEnabled(buttonStates.length > n + j && buttonStates[n + j] == 2);
            if (molStrings.length > n + j) {
                button.setText(0, buttonStates[n + j] != 0 ? molStrings[n + j] : "");
            } else {
                button.setText(0, "");
            }
        }
    }

    /**
     * Hidden checkboxes (state 0) and indices past the arrays are shown unselected with a blank
     * text; otherwise the saved selection and both texts are restored.
     */
    private void updateCheckboxes(int pos) {
        int headerRows = pos < headerColumns ? pos : headerColumns;
        int variableRows = pos < headerColumns ? 0 : pos - headerColumns;
        int n = checkboxCounts[0] * headerRows + checkboxCounts[1] * variableRows;
        // 0: header; 1: variable
        int headerOr = pos < headerColumns ? 0 : 1;
        for (int j = 0; j < checkboxCounts[headerOr]; ++j) {
            int visPos = toCellIndex(n + j, checkboxCounts);
            if (visPos < 0) {
                break;
            }
            MolButton checkbox = (MolButton) checkboxes.elementAt(visPos);
            if (checkboxValues.length > n + j) {
                checkbox.setEnabled(checkboxStates[n + j] == 2);
                if (checkboxStates[n + j] > 0) {
                    checkbox.setSelected(checkboxValues[n + j]);
                    checkbox.setText(0, checkboxTexts[n+j][0]);
                    checkbox.setText(1, checkboxTexts[n+j][1]);
                } else {
                    checkbox.setSelected(false);
                    checkbox.setText(0, " ");
                }
            } else {
                checkbox.setEnabled(false);
                checkbox.setSelected(false);
                checkbox.setText(0, " ");
            }
        }
    }

    /**
     * A text is shown only when its index lies within the records now stored and it is enabled;
     * otherwise the component is disabled and emptied.
     */
    private void updateTexts(int pos) {
        int headerRows = pos < headerColumns ? pos : headerColumns;
        int variableRows = pos < headerColumns ? 0 : pos - headerColumns;
        int n = textCounts[0] * headerRows + textCounts[1] * variableRows;
        // 0: header; 1: variable
        int headerOr = pos < headerColumns ? 0 : 1;
        for (int j = 0; j < textCounts[headerOr]; ++j) {
            int visPos = toCellIndex(n + j, textCounts);
            if (visPos < 0) {
                break;
            }
            JTextComponent text = (JTextComponent)textComponents.elementAt(visPos);
            if (n + j < headerColumns * textCounts[0] + storage.getSize() *
                textCounts[1] && isTextEnabled(n + j)) {
                text.setEnabled(true);
                text.setText(getStoredText(n + j));
            } else {
                text.setEnabled(false);
                text.setText("");
            }
        }
    }

    /**
     * Icons are loaded once per component and cached in images. A MediaTracker is created only
     * when something was loaded, and waitForAll blocks until those images are done so the buttons
     * repaint with them; an interruption just ends the wait.
     */
    private void updateImages(int pos) {
        int headerRows = pos < headerColumns ? pos : headerColumns;
        int variableRows = pos < headerColumns ? 0 : pos - headerColumns;
        int n = imageCounts[0] * headerRows + imageCounts[1] * variableRows;
        // 0: header; 1: variable
        int headerOr = pos < headerColumns ? 0 : 1;
        MediaTracker t = null;
        for (int j = 0; j < imageCounts[headerOr]; ++j) {
            final int counter = n + j;
            int visPos = toCellIndex(counter, imageCounts);
            if (visPos < 0) {
                break;
            }
            MolButton imgButton = (MolButton)imageButtons.elementAt(visPos);
            if (images.length > counter) {
                Image image = images[counter][0];
                if (image == null) {
                    String imgsrc = imageSources[counter][0];
                    if (imgsrc != null && imgsrc.length() != 0) {
                        if((image = panel.getImage(imgsrc)) != null) {
                            images[counter][0] = image;
                            if (t == null) {
                                t = new MediaTracker(panel);
                            }
                            t.addImage(image, 0);
                        }
                        else {
                            images[counter][0] = null;
                        }
                    }
                }
                imgButton.setIcon(image);
                boolean enabled = imageSources[counter][1] != null;
                imgButton.setStyle(enabled ? 0 : 1);
                // The panel is removed as mouse listener first and re-added only for images with
                // an action, so it is registered at most once and images without an action ignore
                // clicks.
                imgButton.removeMouseListener(panel);
                if (enabled) {
                    imgButton.addMouseListener(panel);
                }
            } else {
                imgButton.setIcon((Image)null);
                imgButton.setStyle(1);
                imgButton.removeMouseListener(panel);
            }
            imgButton.repaint();
        }
        if (t != null) {
            try {
                t.waitForAll();
            } catch (InterruptedException ex) {
            }
        }
    }

    // called when the scroll value changes
    protected void visibleCells(boolean visible) throws MDocStorage.CancellationException {
        // With visible false the checkbox states of the cells now on screen are saved; with true
        // the cells at the new position are filled. Header cells come first, then the visible
        // lower rows; a missing lower record is noted and afterwards handled as an End key press,
        // while missing header records are ignored.
        boolean docUnavailable = false;
        // set labels and fields
        for (int i = 0; i < headerRows; i++) {
            if (visible) {
                try {
                    setVisibleCell(leftColumn + i);
                } catch(MDocStorage.RecordUnavailableException e) {
                    ;
                }
            } else {
                saveCheckboxState(leftColumn + i);
            }
        }
        final int totalCols = getColumnCount();
        // Same row window and cell index formula as setVisibleSize.
        final int visRows = topRow + visibleRows - headerColumns / totalCols;
        for (int i = topRow; i < visRows; ++i) {
            for (int j = leftColumn; j < leftColumn + visibleCols; ++j) {
                int n = headerColumns + (i - headerColumns / totalCols) * totalCols + j;
                if (visible) {
                    try {
                        setVisibleCell(n);
                    } catch(MDocStorage.RecordUnavailableException e) {
                        // canvases are empty, items are empty
                        docUnavailable = true;
                    }
                } else {
                    saveCheckboxState(n);
                }
            }
        }
        if (visible) {
            if(docUnavailable) {
                keyPressed(KeyEvent.VK_END);
            }
            panel.validate();
        }
    } // visibleCells

    /**
     * Dispatches a click by searching the visible checkboxes, buttons and image buttons in that
     * order; a component in none of them is ignored.
     */
    protected void mouseReleasedOver(MolButton current) {
        int visIdx;
        if ((visIdx = checkboxes.indexOf(current)) != -1) {
            int n2 = toAbsoluteIndex(visIdx, checkboxCounts);
            // index of the checkbox type within its layer
            int n = visIdx < checkboxCounts[0] * visibleCols ?
                    visIdx % checkboxCounts[0] :
                    checkboxCounts[0] + (visIdx - checkboxCounts[0] * visibleCols) % checkboxCounts[1];
            // Example with checkboxCounts {0, 2}: visible checkbox 5 has type slot 0 + 5 % 2 = 1,
            // and a group member with slot 0 lies at visible index 5 + 0 - 1 = 4, in the same
            // cell.
            int group = checkboxGroups[n];
            // Radio behaviour: every other selected member of the group in the same cell is
            // deselected and its unselected-state action run before the clicked checkbox runs its
            // own action.
            if (group != -1) {
                Enumeration members;
                for (members =
                     ((Vector) checkboxGroupList.elementAt(group)).elements(); members.hasMoreElements();) {
                    int k = ((Integer) members.nextElement()).intValue();
                    if (k != n) {
                        MolButton checkbox = (MolButton) checkboxes.elementAt(visIdx + k - n);
                        // other group members
                        if (checkbox.isSelected()) {
                            checkbox.setSelected(false);
                            runButtonAction(checkbox, n2 + k - n);
                        }
                    }
                }
            }
            // current checkbox
            runButtonAction(current, n2);
        } else if ((visIdx = buttons.indexOf(current)) != -1) {
            int n2 = toAbsoluteIndex(visIdx, buttonCounts);
            // Type slot of the button in the layout defaults, used only to pick its target frame.
            int n = visIdx < buttonCounts[0] * headerRows ? visIdx % buttonCounts[0] :
                    buttonCounts[0] + (visIdx - buttonCounts[0] * headerRows) % buttonCounts[
                    1];
            String frame = buttonFrames[n];
            final String action = buttonActions[n2];
            String prefix = buttonPrefixes[n2] + 'C';
            int preind = action.indexOf(prefix);
            String act = action;
            if (preind != -1) {
                // replace the prefix with the hexadecimal checkbox states
                StringBuffer nAct = new StringBuffer(action.substring(0, preind));
                nAct.append(action.
                            substring(preind + prefix.length()));
                // Four checkbox states make one hex digit, bit 0 for the first, and each digit is
                // inserted at the same spot, so later digits end up in front; e.g. states 1, 0, 1,
                // 1 then 1 give d, then 1, inserted as "1d", and with no checkboxes a single 0 is
                // inserted.
                Enumeration states = checkboxes.elements();
                int hVal = 0;
                int mask = 1;
                boolean pending = true;
                while (states.hasMoreElements()) {
                    if (((MolButton) states.nextElement()).isSelected()) {
                        hVal |= mask;
                    }
                    pending = true;
                    if ((mask <<= 1) == (1 << 4)) {
                        nAct.insert(preind, Integer.toString(hVal, 16));
                        hVal = 0;
                        mask = 1;
                        pending = false;
                    }
                }
                if (pending) {
                    nAct.insert(preind, Integer.toString(hVal, 16));
                }
                act = nAct.toString();
            }
            // A js: action goes to the panel's script call; any other non-empty action is resolved
            // against the applet's document base and shown in the button's target frame, a
            // malformed URL is only logged, and without an applet nothing happens.
            act = act.trim();
            if (act.startsWith("js:")) {
                panel.js(act);
            } else if (act.length() > 0) {
                try {
                    JApplet applet = panel.getApplet();
                    if(applet != null) {
                        URL href = new URL(applet.getDocumentBase(), act);
                        applet.getAppletContext().showDocument(href, frame);
                    }
                } catch (MalformedURLException e) {
                    System.err.println("Bad url for button: " + act);
                    e.printStackTrace();
                }
            }
        } else if ((visIdx = imageButtons.indexOf(current)) != -1) {
            // An image action is either a js: script or the source of a larger image, shown in a
            // frame kept per absolute image index; the image is loaded once into images[n][1] and
            // the frame gets image, panel and the extra argument.
            int n = toAbsoluteIndex(visIdx, imageCounts);
            String cmd = imageSources[n][1];
            if (cmd.startsWith("js:")) {
                panel.js(cmd);
            } else {
                JFrame iFrame = cellFrames[n];
                if (iFrame == null) {
                    iFrame =
                            (JFrame) MarvinModule.load("view.swing.ImageViewFrame",
                            panel);
                    cellFrames[n] = iFrame;
                }
                Image image2show = images[n][1];
                if (image2show == null) {
                    images[n][1] = image2show = panel.getImage(cmd);
                }
                Object[] args = new Object[4];
                args[0] = image2show;
                args[1] = panel;
                args[2] = imageArgs[n];
                ((CallbackIface)iFrame).callback("init", args);
                panel.showWindow(iFrame);
            }
        }
    } // end mouseReleasedOver

    /**
     * With a selectable cell selected, keys move the selection by rows, pages and columns, clamped
     * in selectCell, and Enter double-clicks it; otherwise keys move the scrollbars. Backward
     * moves first ask canMoveBy whether earlier records can still be read, End needs a rewindable
     * storage, and while the storage size is not final End queues a jump-to-end task instead.
     */
    protected void keyPressed(int keyCode) {
        if (panel.getSelectedCellIndex() >= 0 && panel.isSelectable()) {
            final int totalRows = computeRowCount();
            final int totalCols = getColumnCount();
            int n = panel.getSelectedCellIndex();
            if(n < 0) {
                n = topRow * totalCols - headerColumns + canvasCounts[0] + leftColumn;
            }
            // Selected index to table row and column, e.g. 4 columns, 4 header cells and no header
            // canvases: index 5 gives row (5 + 4) / 4 = 2 and column 1.
            int nCol = (n + headerColumns - canvasCounts[0]) % totalCols;
            int nRow = (n + headerColumns - canvasCounts[0]) / totalCols;
            // arrow keys, pgup, pgdown
            if (keyCode == KeyEvent.VK_HOME) {
                if (nRow != headerColumns / totalCols && !confirmScrollBack(0)) {
                    return;
                }
                nRow = headerColumns / totalCols;
                nCol = 0;
            } else if (keyCode == KeyEvent.VK_END) {
                if (nRow != totalRows - 1 && !confirmJumpToEnd()) {
                    return;
                }
                if (!storage.isSizeFinal()) {
                    jumpToEnd();
                    return;
                }
                nRow = totalRows - 1;
                nCol = totalCols - 1;
            } else if (keyCode == KeyEvent.VK_DOWN) {
                ++nRow;
            } else if (keyCode == KeyEvent.VK_UP) {
                if (nRow != headerColumns / totalCols && !confirmScrollBack(1)) {
                    return;
                }
                --nRow;
            } else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                nRow += visibleRows;
            } else if (keyCode == KeyEvent.VK_PAGE_UP) {
                if (nRow != headerColumns / totalCols && !confirmScrollBack(getVisibleRows())) {
                    return;
                }
                nRow -= visibleRows;
            } else if (keyCode == KeyEvent.VK_RIGHT) {
                ++nCol;
            } else if (keyCode == KeyEvent.VK_LEFT) {
                --nCol;
            } else if (keyCode == KeyEvent.VK_ENTER) {
                panel.doubleClick(n);
                return;
            }
            selectCell(nRow, nCol);
        } else {
            // Horizontal keys step one column, clamped to 0 up to maximum minus visible amount;
            // setValue only runs on a real change.
            if (horizontalScrollBar != null) {
                int val = horizontalScrollBar.getValue();
                int newVal = val;
                final int vis = horizontalScrollBar.getVisibleAmount();
                final int scrollLimit = horizontalScrollBar.getMaximum() - vis;
                if (keyCode == KeyEvent.VK_RIGHT) {
                    newVal = val + 1;
                } else if (keyCode == KeyEvent.VK_LEFT) {
                    newVal = val - 1;
                }
                if (newVal > scrollLimit) {
                    newVal = scrollLimit;
                }
                if (newVal < 0) {
                    newVal = 0;
                }
                if (newVal != val) {
                    horizontalScrollBar.setValue(newVal);
                }
            }
            if (verticalScrollBar != null) {
                int val = verticalScrollBar.getValue();
                int newVal = val;
                final int vis = verticalScrollBar.getVisibleAmount();
                final int scrollLimit = verticalScrollBar.getMaximum() - vis;
                if (keyCode == KeyEvent.VK_HOME) {
                    if (val != 0 && !confirmScrollBack(0)) {
                        return;
                    }
                    newVal = 0;
                } else if (keyCode == KeyEvent.VK_END) {
                    if (scrollLimit != val && !confirmJumpToEnd()) {
                        return;
                    }
                    if (!storage.isSizeFinal()) {
                        jumpToEnd();
                        return;
                    }
                    newVal = scrollLimit;
                } else if (keyCode == KeyEvent.VK_DOWN) {
                    newVal = val + 1;
                } else if (keyCode == KeyEvent.VK_UP) {
                    if (val != 0 && !confirmScrollBack(1)) {
                        return;
                    }
                    newVal = val - 1;
                } else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                    newVal = val + vis;
                } else if (keyCode == KeyEvent.VK_PAGE_UP) {
                    if (!confirmScrollBack(getVisibleRows())) {
                        return;
                    }
                    newVal = val - vis;
                }
                // setVerticalScroll clamps the value, and the resulting bar change reaches
                // adjustmentValueChanged, which queues the actual scroll.
                setVerticalScroll(newVal);
            }
        }
    } // end keyPressed

    /**
     * Clamps row between the first non-header row and the last row and col to the table, then maps
     * back with the inverse of keyPressed's formula, e.g. row 2, column 1, 4 columns and 4 header
     * cells give 8 - 4 + 0 + 1 = 5; the panel is told only when the index changes.
     */
    private void selectCell(int row, int col) {
        final int totalRows = computeRowCount();
        final int totalCols = getColumnCount();
        int n = panel.getSelectedCellIndex();
        if (n < 0) {
            n = topRow * totalCols - headerColumns + canvasCounts[0] + leftColumn;
        }

        if (row < headerColumns / totalCols) {
            row = headerColumns / totalCols;
        } else if (row >= totalRows) {
            row = totalRows - 1;
        }
        if (col < 0) {
            col = 0;
        } else if (col >= totalCols) {
            col = totalCols - 1;
        }
        int newN = row * totalCols - headerColumns + canvasCounts[0] + col;
        if(newN != n) {
            panel.setSelectedCellIndex(newN);
        }
    }

    /**
     * Clamps to 0 up to maximum minus visible amount, e.g. maximum 10, visible 3 and a request of
     * 9 give 7; an unchanged value fires no event.
     */
    private void setVerticalScroll(int newValue) {
        final int value = verticalScrollBar.getValue();
        final int vis = verticalScrollBar.getVisibleAmount();
        final int scrollLimit = verticalScrollBar.getMaximum() - vis;
        if (newValue > scrollLimit) {
            newValue = scrollLimit;
        }
        if (newValue < 0) {
            newValue = 0;
        }
        if (newValue != value) {
            verticalScrollBar.setValue(newValue);
        }
    }

    /**
     * A rewindable storage reaches any record. Otherwise the row's first record (one row less with
     * a header) must lie within the cache capacity behind the current read position; e.g. 4
     * columns, row 10, position 100 and capacity 50: 100 - 40 = 60 > 50, so it cannot.
     */
    private boolean canReachRecord(int firstVisIdx) {
        if(storage.isRewindable()) {
            return true;
        } else {
            if(headerColumns > 0) {
                --firstVisIdx;
            }
            final int firstVisDocPosition = firstVisIdx * getColumnCount();
            return storage.getDocSourcePosition() - firstVisDocPosition <= storage.getCacheCapacity();
        }
    }

    /**
     * Read as (rewindable and no move) or reachable at topRow - lineIncrement; Home passes 0, Up
     * passes 1 and Page Up the visible row count.
     */
    private boolean canMoveBy(int lineIncrement) {
        return storage.isRewindable() && lineIncrement == 0 || canReachRecord(topRow - lineIncrement);
    }

    /**
     * Shows a warning and returns false when the move is not possible, so the key handlers return
     * without scrolling.
     */
    private boolean confirmScrollBack(int lineIncrement) {
        if(canMoveBy(lineIncrement)) {
            return true;
        }
        JOptionPane.showMessageDialog(panel,
                "Scrolling back is not possible.\n" +
                "(Input stream is not seekable.)",
                "Operation not allowed",
                JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private boolean confirmJumpToEnd() {
        if(storage.isRewindable()) {
            return true;
        }
        JOptionPane.showMessageDialog(panel,
                "Jumping to end is not allowed.\n" +
                "(Input stream is not seekable.)",
                "Operation not allowed",
                JOptionPane.WARNING_MESSAGE);
        return false;
    }

    // private methods

    // parses the layout string of the given layer; stores the component type codes,
    // the layout values and counts the components by type
    private void parseLayout(int layout, String[] layoutString, String[] componentTypes, int[][] layoutValues, int[][] componentCounts) throws IllegalArgumentException {
        // inverse map of the component type codes; zero for other characters
        int[] typeCodes = new int[256];
        // Per layer the result is the cell height and width followed by eight values per
        // component: gridy, gridx, gridheight (1), gridwidth (1), anchor (c), fill (n), weighty
        // (0), weightx (0), defaults in brackets. Optional values may be empty or left out, a
        // token starting with a type letter is put back as the next component, and unknown type,
        // anchor or fill codes or non-integers raise IllegalArgumentException.
        typeCodes['M'] = 1;
        typeCodes['L'] = 2;
        typeCodes['B'] = 3;
        typeCodes['C'] = 4;
        typeCodes['T'] = 5;
        typeCodes['I'] = 6;

        // parse and check strings

        StringBuffer conT = new StringBuffer();
        Vector anchoL = new Vector();

        {
            MStringTokenizer tokenizer;
            tokenizer = new MStringTokenizer(layoutString[layout]);
            String errPref;

            errPref = "Bad applet parameter \"" +
                      (layout == 0 ? "layoutH" : "layout") + "\": \"";
            try {
                // The first two integers are the cell's height and width in grid units, read back
                // in buildComponents as aLay[0] and aLay[1].
                anchoL.addElement(new Integer(tokenizer.trimNextToken("")));
                anchoL.addElement(new Integer(tokenizer.trimNextToken("")));
                for (int j = 0; tokenizer.hasMoreTokens(); j++) {
                    String constr = tokenizer.trimNextToken("");
                    int key = typeCodes[constr.charAt(0)];
                    if (key == 0) {
                        throw new IllegalArgumentException(errPref +
                                constr +
                                "\": not one of the known component types 0, M, L, B, C, or T.");
                    }
                    ++componentCounts[layout][key - 1];

                    if (panel.getDebug() != 0) {
                        System.err.print("constraints for component type ");
                        System.err.println(constr);
                    }
                    char currType = constr.charAt(0);
                    conT.append(currType);
                    {
                        Integer anch;
                        anchoL.addElement(new Integer(tokenizer.trimNextToken("")));
                        anchoL.addElement(new Integer(tokenizer.trimNextToken("")));

                        // nextTokenOr gives null at the end of the string and the default for an
                        // empty token; null or a type letter is put back and the default kept.
                        String par = nextTokenOr(tokenizer, "1");
                        anch = new Integer(1);
                        if (par == null ||
                            typeCodes[par.charAt(0)] != 0) {
                            tokenizer.back();
                        } else {
                            anch = new Integer(par);
                        }
                        anchoL.addElement(anch);

                        par = nextTokenOr(tokenizer, "1");
                        anch = new Integer(1);
                        if (par == null ||
                            typeCodes[par.charAt(0)] != 0) {
                            tokenizer.back();
                        } else {
                            anch = new Integer(par);
                        }
                        anchoL.addElement(anch);

                        par = nextTokenOr(tokenizer, "c");
                        anch = new Integer(GridBagConstraints.CENTER);
                        if (par == null ||
                            typeCodes[par.charAt(0)] != 0) {
                            tokenizer.back();
                        } else {
                            if (par.equals("n")) {
                                anch = new Integer(GridBagConstraints.NORTH);
                            } else if (par.equals("ne")) {
                                anch = new Integer(GridBagConstraints.NORTHEAST);
                            } else if (par.equals("e")) {
                                anch = new Integer(GridBagConstraints.EAST);
                            } else if (par.equals("se")) {
                                anch = new Integer(GridBagConstraints.SOUTHEAST);
                            } else if (par.equals("s")) {
                                anch = new Integer(GridBagConstraints.SOUTH);
                            } else if (par.equals("sw")) {
                                anch = new Integer(GridBagConstraints.SOUTHWEST);
                            } else if (par.equals("w")) {
                                anch = new Integer(GridBagConstraints.WEST);
                            } else if (par.equals("nw")) {
                                anch = new Integer(GridBagConstraints.NORTHWEST);
                            } else if (!par.equals("c")) {
                                throw new IllegalArgumentException(errPref +
                                        par +
                                        "\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw.");
                            }
                        }
                        anchoL.addElement(anch);

                        par = nextTokenOr(tokenizer, "n");
                        anch = new Integer(GridBagConstraints.NONE);
                        if (par == null ||
                            typeCodes[par.charAt(0)] != 0) {
                            tokenizer.back();
                        } else {
                            if (par.equals("h")) {
                                anch = new Integer(GridBagConstraints.HORIZONTAL);
                            } else if (par.equals("v")) {
                                anch = new Integer(GridBagConstraints.VERTICAL);
                            } else if (par.equals("b")) {
                                anch = new Integer(GridBagConstraints.BOTH);
                            } else if (!par.equals("n")) {
                                throw new IllegalArgumentException(errPref +
                                        par +
                                        "\": not one of the known fill types n, h, v, b.");
                            }
                        }
                        anchoL.addElement(anch);

                        // weighty then weightx, each 0 by default.
                        for (int i = 0; i < 2; ++i) {
                            anch = new Integer(0);
                            par = nextTokenOr(tokenizer, "0");
                            if (par == null || typeCodes[par.charAt(0)] != 0) {
                                tokenizer.back();
                            } else {
                                anch = new Integer(par);
                            }
                            anchoL.addElement(anch);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(errPref + e.getMessage() +
                        "\": not an integer.");
            }
        }

        // Flattened in the order collected, which buildComponents walks eight values at a time
        // from index 2.
        layoutValues[layout] = new int[anchoL.size()];
        for (int j = 0; j < anchoL.size(); ++j) {
            layoutValues[layout][j] = ((Integer) anchoL.elementAt(j)).
                                      intValue();
        }
        componentTypes[layout] = conT.toString();
    } // end parseLayout

    // parse defaults
    private void parseDefaults(String defaultString, String types, Dimension[] molSize, int molcNum, int labNum, int butNum, int chboNum, int textNum, int imageNum) throws IllegalArgumentException {
        MStringTokenizer par = new MStringTokenizer(defaultString);
        // default parameters of the layers are parsed separately,
        // group numbers are relative to the groups existing before this call
        int checkboxGroupCounter = checkboxGroupList.size();
        int i;
        String errPref = "Bad applet parameter \"" + defaultString + "\": \"";
        try {
            for (i = 0; par.hasMoreTokens(); i++) {
                char type = types.charAt(i);
                String token = par.trimNextToken("");
                if (type != token.charAt(0)) {
                    throw new IllegalArgumentException(errPref + token +
                            "\": bad component type; " + type +
                            " is required here.");
                }
                if (panel.getDebug() != 0) {
                    System.err.print("default parameters for component type ");
                    System.err.println(token);
                }

                if (type == 'M') {
                    int w = par.nextIntDefault(1);
                    int h = par.nextIntDefault(1);
                    molSize[molcNum++] = new Dimension(w, h);
                } else if (type == 'I') {
                    // images are so far without params
                    ++imageNum;
                } else { // if( [LBCT] )
                    // look for one of the characters b, i in the
                    // font string
                    String fontSpec = par.trimNextToken("");
                    // The size is the number before the first b or i, and each letter adds its
                    // style: "12bi" gives size 12 bold italic, "10i" size 10 italic and "9" size 9
                    // plain.
                    int bi = fontSpec.indexOf('b'),
                        ii = fontSpec.indexOf('i'),
                        b = -1, s = 0;
                    if (bi != -1) {
                        s = Font.BOLD;
                        b = bi;
                    }
                    if (ii != -1) {
                        s |= Font.ITALIC;
                        if (b == -1 || ii < bi) {
                            b = ii;
                        }
                    }
                    if (b == -1) {
                        b = fontSpec.length();
                    }
                    int fS = Integer.parseInt(fontSpec.substring(0, b));
                    Font f;
                    // Text components use a monospaced font, all other types a font from
                    // MolPainter.makeFont with the panel's painter settings.
                    if (type == 'T') {
                        f = new Font("Monospaced", s, fS);
                    } else {
                        f = MolPainter.makeFont(s, fS,
                                panel.painterCommon);
                    }
                    // we want to have the same object for the
                    // same font

                    f = findSharedFont(f, labelFonts, labNum);
                    // Each search covers only the slots of that array already filled, up to the
                    // current offset of its type.
                    f = findSharedFont(f, buttonFonts, butNum);
                    f = findSharedFont(f, checkboxFonts, chboNum);
                    f = findSharedFont(f, textFonts, textNum);

                    if (type == 'L') {
                        labelFonts[labNum++] = f;
                    } else if (type == 'B') {
                        buttonFonts[butNum] = f;
                        buttonTitles[butNum] = par.trimNextToken("");
                        buttonFrames[butNum++] = par.trimNextToken("");
                    } else if (type == 'C') {
                        checkboxFonts[chboNum] = f;
                        checkboxTitles[chboNum] = par.trimNextToken("");
                        int length = token.length();
                        int groupNumber = -1;
                        // Group numbers after "g" count from the groups existing before this call;
                        // e.g. with one header group, a lower "Cg0" creates group 1 and a second
                        // "Cg0" joins it, while a bare "Cg" always creates a new group.
                        if (length > 1 && token.charAt(1) == 'g') {
                            int bound = checkboxGroupList.size();
                            // length > 2 : checkbox group serial number
                            // follows the 'g'
                            groupNumber = length > 2 ?
                                  checkboxGroupCounter +
                                  Integer.parseInt(token.substring(2)) : bound;
                            // A group number may name an existing group or the next new one, but
                            // may not skip ahead.
                            if (groupNumber > bound) {
                                throw new IllegalArgumentException(errPref +
                                        groupNumber +
                                        "\": checkbox group number bigger than the total number of checkboxes so far, " +
                                        bound
                                        );
                            }
                            Vector aV;
                            if (groupNumber == bound) {
                                // it points to end, create next element of
                                // Vector array
                                checkboxGroupList.addElement(aV = new Vector());
                            } else {
                                aV = (Vector) checkboxGroupList.
                                     elementAt(groupNumber);
                            }
                            aV.addElement(new Integer(chboNum));
                        }
                        checkboxGroups[chboNum++] = groupNumber;
                    } else if (type == 'T') {
                        textFonts[textNum] = f;
                        token = par.trimNextToken("");
                        try {
                            // Without a columns number, 10 columns are used and the token is put
                            // back to be read as the r or rw flag.
                            textFlags[textNum] = (short) Integer.parseInt(token);
                        } catch(Exception e) {
                            textFlags[textNum] = 10;
                            par.back(); // put token back to the stream
                        }
                        token = par.trimNextToken("");
                        // rw sets the editable bit 0x4000; r leaves the text read-only, and any
                        // other token is put back for the next component.
                        if (token.equals("rw")) {
                            textFlags[textNum] |= 0x4000;
                        } else if(!token.equals("r")) {
                            par.back(); // put token back to the stream
                        }
                        ++textNum;
                    }
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(errPref + e.getMessage() +
                                               "\": not an integer.");
        }
    } // end parseDefaults

    /**
     * Returns the first of from[0] to from[till - 1] that equals f, or f itself, so equal fonts
     * share one instance.
     */
    private static Font findSharedFont(Font f, Font[] from, int till) {
        for (int k = 0; k < till; ++k) {
            if (from[k].equals(f)) {
                f = from[k];
                break;
            }
        }
        return f;
    }


    // builds the components of the visible cells, the border lines and the scrollbars
    private void buildComponents(String[] types, int[][] layoutValues, Dimension[] molSize) {
        // Creates the components of the visible cells row by row: (i0, j0) is the grid origin of
        // the current cell and (k, h) its visible row and column. A cell takes aLay[0] x aLay[1]
        // grid units of its layer, plus one unit for a border line to its right or below when
        // another cell follows.
        int molcNum = 0, labNum = 0, butNum = 0, chboNum = 0, textNum = 0,
            imageNum = 0;

        // build cells
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        GridBagConstraints gc = new GridBagConstraints();
        // internal counters
        int k = 0, h = 0, i0 = 0, j0 = 0;
        // screen size
        int sX = 0, sY = 0;
        // n runs over the visible cells; the first headerRows of them use the header layer, the
        // others the lower one, and i starts at 2 to skip the cell size in the layer's values.
        for (int i, n = 0; n < visibleRows * visibleCols; ++n) {
            i = 2;
            if (panel.getDebug() != 0) {
                System.err.print("row=");
                System.err.print(k);
                System.err.print(" col=");
                System.err.println(h);
            }
            int headerOr = n < headerRows ? 0 : 1;
            int[] aLay = layoutValues[headerOr];
            String types2 = types[headerOr];
            // One component per type letter of the layer, each consuming the next eight layout
            // values.
            for (int m = 0; m < types2.length(); ++m) {
                Component aC = null;
                // these are internal for each component
                gc.gridy = i0 + aLay[i++];
                gc.gridx = j0 + aLay[i++];
                gc.gridheight = aLay[i++];
                gc.gridwidth = aLay[i++];
                gc.anchor = aLay[i++];
                gc.fill = aLay[i++];
                gc.weighty = aLay[i++];
                gc.weightx = aLay[i++];

                switch(types2.charAt(m)) {
                case 'M':
                    {
                        // n2 is the type slot for sizes and fonts: header canvases cycle through
                        // the first canvasCounts[0] slots, lower ones through the next
                        // canvasCounts[1]; e.g. counts {1, 2} with 2 header cells give molcNum 5
                        // the slot 1 + (5 - 2) % 2 = 2.
                        final int headerCanvases = canvasCounts[0] * headerRows;
                        final int n2 = molcNum < headerCanvases ?
                            (canvasCounts[0] > 0 ? molcNum % canvasCounts[0] : -1) :
                            canvasCounts[0] + (molcNum - headerCanvases) % canvasCounts[1];
                        ViewCanvas canvas = new ViewCanvas(panel);
                        canvas.setReqSize(molSize[n2]);
                        canvases.addElement(canvas);
                        // gc is reused for every component, so a clone is stored for
                        // addCanvasAgain.
                        constraintsByCanvas.put(canvas, gc.clone());
                        aC = canvas;
                        ++molcNum;
                    }
                    break;
                case 'L':
                    {
                        final int headerLabels = labelCounts[0] * headerRows;
                        final int n2 = labNum < headerLabels ?
                            (labelCounts[0] > 0 ? labNum % labelCounts[0] : -1) :
                            labelCounts[0] + (labNum - headerLabels) % labelCounts[1];
                        JLabel label = new ViewLabel("");
                        label.setFont(labelFonts[n2]);
                        labels.addElement(label);
                        aC = label;
                        ++labNum;
                    }
                    break;
                case 'B':
                    {
                        final int headerButtons = buttonCounts[0] * headerRows;
                        final int n2 = butNum < headerButtons ?
                            (buttonCounts[0] > 0 ? butNum % buttonCounts[0] : -1) :
                            buttonCounts[0] + (butNum - headerButtons) % buttonCounts[1];
                        MolButton button = new MolButton("");
                        buttons.addElement(button);
                        aC = button;
                        button.setDescriptions(buttonTitles[n2], null);
                        button.setFont(buttonFonts[n2]);
                        button.setStyle(2);
                        button.addMouseListener(panel);
                        ++butNum;
                    }
                    break;
                case 'C':
                    {
                        int headerCheckboxes = checkboxCounts[0] * headerRows;
                        int n2 = chboNum < headerCheckboxes ?
                                checkboxCounts[0] > 0 ? chboNum % checkboxCounts[0] : -1 :
                                checkboxCounts[0] + (chboNum - headerCheckboxes) % checkboxCounts[1];
                        MolButton checkbox = new MolButton("", 1);
                        checkbox.setDescriptions(checkboxTitles[n2], checkboxTitles[n2]);
                        checkbox.setFont(checkboxFonts[n2]);
                        checkbox.setStyle(2);
                        checkbox.addMouseListener(panel); //This registers the Mouse Listener
                        checkboxes.addElement(checkbox);
                        aC = checkbox;
                        ++chboNum;
                    }
                    break;
                case 'T':
                    {
                        int headerTexts = textCounts[0] * headerRows;
                        int n2 = textNum < headerTexts ?
                            (textCounts[0] > 0 ? textNum % textCounts[0] : -1) :
                            textCounts[0] + (textNum - headerTexts) % textCounts[1];
                        // A positive column count gives a text area whose minimum width is 0,
                        // letting the grid shrink it; 0 gives an HTML editor pane.
                        int len = textFlags[n2] & 0x3fff;
                        if (len > 0) {
                            JTextArea area = new JTextArea("") {
                                public Dimension getMinimumSize() {
                                    Dimension dim = super.getMinimumSize();
                                    dim.width = 0;
                                    return dim;
                                }
                            };
                            area.setColumns(len);
                            area.setFont(textFonts[n2]);
                            area.setEditable((textFlags[n2] &
                                              0x4000) != 0);
                            textComponents.addElement(area);
                            aC = area;
                            ++textNum;
                            break;
                        }
                        MEditorPane pane = new MEditorPane(panel);
                        pane.setFont(textFonts[n2]);
                        pane.setEditable((textFlags[n2] & 0x4000) !=
                                         0);
                        textComponents.addElement(pane);
                        aC = pane;
                        pane.setContentType("text/html");
                        ++textNum;
                    }
                    break;
                case 'I':
                    {
                        final int headerImages = imageCounts[0] * headerRows;
                        final int n2 = imageNum < headerImages ?
                                imageCounts[0] > 0 ? imageNum % imageCounts[0] : -1 :
                                imageCounts[0] + (imageNum - headerImages) % imageCounts[1];
                        MolButton imgButton = new MolButton("");
                        imgButton.addMouseListener(panel);
                        aC = imgButton;
                        imageButtons.addElement(imgButton);
                        ++imageNum;
                    }
                    break;
                }

                if (aC == null) {
                    aC = new ViewLabel();
                }
                // attach component with its constraints
                addWithConstraints(aC, gc);
            }
            panel.setDebug(panel.getDebug());
            // Weights are cleared so the border lines take no extra space.
            gc.weightx = gc.weighty = 0;

            // build lines
            boolean rowBorder = k < visibleRows - 1;
            // A horizontal line spans the cell's width just below it; a vertical line spans its
            // height to its right and shifts the following cells of the row by one grid column.
            if (rowBorder) {
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.gridx = j0;
                gc.gridy = i0 + aLay[0];
                gc.gridwidth = aLay[1];
                gc.gridheight = 1;
                addWithConstraints(rowBorders[k][h], gc);
            }
            if (h < visibleCols - 1) {
                gc.fill = GridBagConstraints.VERTICAL;
                gc.gridx = j0 + aLay[1];
                gc.gridy = i0;
                gc.gridwidth = 1;
                gc.gridheight = aLay[0];
                addWithConstraints(columnBorders[k][h], gc);
                ++j0;
            }

            // sX and sY track the grid extent from the constraints last set for this cell; the
            // scrollbars and spacers use them for position and span.
            if (gc.gridx + gc.gridwidth > sX) {
                sX = gc.gridx + gc.gridwidth;
            }
            if (gc.gridy + gc.gridheight > sY) {
                sY = gc.gridy + gc.gridheight;
            }
            // anchor layout type
            j0 += aLay[1];
            // At the end of a visible row the origin moves down by the cell height plus the border
            // row, and back to column 0.
            if (++h >= visibleCols) {
                h = 0;
                i0 += aLay[0];
                if (rowBorder) {
                    i0 += 1;
                }
                j0 = 0;
                ++k;
            }
        }

        // add scrollbars after cells

        final int totalRows = computeRowCount();
        final int totalCols = getColumnCount();

        // The vertical bar sits right of the cells, from the grid row after the header cell height
        // down to sY, and stretches vertically; its visible amount is the number of scrolled rows
        // on screen.
        if (visibleRows != totalRows) {
            gc.weightx = 0;
            gc.weighty = 1;
            gc.gridx = sX;
            gc.gridy = layoutValues[0][0];
            gc.gridwidth = 1;
            gc.gridheight = sY - layoutValues[0][0];
            gc.fill = GridBagConstraints.VERTICAL;
            // scroll value is a screen row index, while the row index in storage is higher by
            // headerColumns / totalCols (which is either 0 or 1)
            final int visCount = visibleRows - headerRows / visibleCols;
            // Example: 4 table rows with a header and 3 visible rows give visCount 2 and maximum
            // max(4 - 1, 2) = 3, so values 0 and 1.
            final int scrollLimit = computeScrollMax();
            verticalScrollBar =
                    new JScrollBar(JScrollBar.VERTICAL,
                                   0, visCount, 0, scrollLimit);
            addWithConstraints(verticalScrollBar, gc);

            verticalScrollBar.addAdjustmentListener(this);
        }
        // The horizontal bar spans the grid width below the cells, ranging over the table's
        // columns with visibleCols shown.
        if (visibleCols != totalCols) {
            gc.weightx = 1;
            gc.weighty = 0;
            gc.gridx = 0;
            gc.gridy = sY;
            gc.gridwidth = sX;
            gc.gridheight = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            horizontalScrollBar =
                    new JScrollBar(JScrollBar.HORIZONTAL,
                                   0, visibleCols, 0, totalCols);
            addWithConstraints(horizontalScrollBar, gc);

            horizontalScrollBar.addAdjustmentListener(this);
        } else if(!Environment.APPLET && verticalScrollBar != null && Environment.MACOS) {
            // spacer below the vertical scrollbar
            gc.weightx = 0;
            gc.weighty = 0;
            gc.gridx = 0;
            gc.gridy = sY;
            gc.gridwidth = sX;
            gc.gridheight = 1;
            gc.fill = GridBagConstraints.NONE;
            JPanel spacer = new JPanel();
            spacer.setOpaque(true);
            spacer.setMinimumSize(new Dimension(0, 16));
            spacer.setPreferredSize(new Dimension(0, 16));
            addWithConstraints(spacer, gc); // apply constraints
        }
        // On macOS outside an applet a 16-pixel spacer fills the row under a lone vertical bar,
        // and a 16-pixel column beside a lone horizontal bar.
        if(!Environment.APPLET && verticalScrollBar == null && horizontalScrollBar != null && Environment.MACOS) {
            // spacer beside the horizontal scrollbar
            gc.weightx = 0;
            gc.weighty = 0;
            gc.gridx = sX + 1;
            gc.gridy = layoutValues[0][0];
            gc.gridwidth = 1;
            gc.gridheight = sY - layoutValues[0][0];
            gc.fill = GridBagConstraints.NONE;
            JPanel spacer = new JPanel();
            spacer.setOpaque(true);
            spacer.setMinimumSize(new Dimension(16, 0));
            spacer.setPreferredSize(new Dimension(16, 0));
            addWithConstraints(spacer, gc); // apply constraints
        }

    } // end buildComponents

    // fills the cell data (molecules, labels, buttons, checkboxes, texts, images)
    // from the cell parameters
    private void fillCellData(String[] cells, String[] types) throws IllegalArgumentException {
        // indexes run on the upper layer, then on the lower layer separately
        int canvasIndex = 0, labelIndex = 0, buttonIndex = 0, checkboxIndex = 0,
            textIndex = 0, imageIndex = 0, checkboxV = 0;
        // Walks every cell of the whole table and, within it, the type letters of its layer,
        // taking tokens from the cell string in that order, so the running indices are absolute
        // indices. A null cell string gives empty values and state 0 for buttons and checkboxes
        // and disabled texts.
        for (int n1 = 0; n1 < cells.length; ++n1) {
            String line = cells[n1];
            MStringTokenizer param =
                    line != null ? new MStringTokenizer(line) : null;
            int headerOr = n1 < headerColumns ? 0 : 1;
            String ltypes = types[headerOr];
            for (int j = 0; j < ltypes.length(); ++j) {
                switch(ltypes.charAt(j)) {
                    case 'M':
                        // Molecule tokens go to the panel by absolute canvas index; a null cell
                        // passes null.
                        panel.setMolString(canvasIndex, (line != null ? param.nextToken() : null));
                        ++canvasIndex;
                        break;
                    case 'L':
                        storeLabel(labelIndex,
                                line != null ? nextTokenOrEmpty(param) : null);
                        ++labelIndex;
                        break;
                    case 'B':
                        // text, prefix, action
                        if(line != null) {
                            String s1;
                            // Button tokens are text, prefix and action; the state is 2 for a
                            // non-empty action and 1 otherwise.
                            molStrings[buttonIndex] = nextTokenOrEmpty(param);
                            if((s1 = nextTokenOrEmpty(param)) == null)
                                s1 = "%";
                            buttonPrefixes[buttonIndex] = s1;
                            buttonActions[buttonIndex] =
                                    s1 = param.trimNextToken("");
                            buttonStates[buttonIndex] = (byte) (s1.length() != 0 ? 2 : 1);
                        } else {
                            molStrings[buttonIndex] = "";
                            buttonPrefixes[buttonIndex] = "";
                            buttonActions[buttonIndex] = "";
                            buttonStates[buttonIndex] = 0;
                        }
                        ++buttonIndex;
                        break;
                    case 'C':
                        // two texts, checked state, actions on and off
                        if(line != null) {
                            checkboxTexts[checkboxIndex] = new String[2];
                            checkboxTexts[checkboxIndex][0] = nextTokenOrEmpty(param);
                            checkboxTexts[checkboxIndex][1] = nextTokenOrEmpty(param);
                            // Checkbox tokens are two texts, "1" for initially selected, the
                            // selected-state action and the unselected-state action, stored at
                            // slots 2i + 1 and 2i; both empty gives state 1.
                            checkboxValues[checkboxIndex] = (param.trimNextToken("").equals("1"));

                            String actionOn, actionOff;
                            actionOn = param.trimNextToken("");
                            actionOff = param.trimNextToken("");

                            checkboxActions[checkboxV] = actionOff;
                            checkboxActions[checkboxV | 1] = actionOn;
                            checkboxStates[checkboxIndex] =
                                    (byte) (actionOn.length() == 0 &&
                                    actionOff.length() == 0 ? 1 : 2);
                        } else {
                            checkboxTexts[checkboxIndex] = new String[2];
                            checkboxTexts[checkboxIndex][0] = "";
                            checkboxTexts[checkboxIndex][1] = "";
                            checkboxValues[checkboxIndex] = false;

                            checkboxActions[checkboxV] = "";
                            checkboxActions[checkboxV | 1] = "";
                            checkboxStates[checkboxIndex] = 0;
                        }
                        ++checkboxIndex; checkboxV += 2;
                        break;
                    case 'T':
                        if (line != null) {
                            setStoredText(textIndex, nextTokenOrEmpty(param));
                            setTextEnabled(textIndex, true);
                       } else {
                            setStoredText(textIndex, "");
                            setTextEnabled(textIndex, false);
                        }
                        ++textIndex;
                        break;
                    case 'I':
                        if (line != null) {
                            // Image tokens are icon source, action (empty becomes null, so
                            // updateImages gives the button no click handling) and the extra
                            // viewer argument; a null cell leaves both entries null.
                            imageSources[imageIndex] = new String[2];
                            imageSources[imageIndex][0] = param.nextToken();
                            String imageAction = param.nextToken();
                            if (imageAction != null &&
                                imageAction.length() == 0) {
                                imageAction = null;
                            }
                            imageSources[imageIndex][1] = imageAction;

                            imageArgs[imageIndex] = nextTokenOrEmpty(param);
                        }
                        ++imageIndex;
                        break;
                    default:
                        ;
                }
            }
        }
    } // end fillCellData

    /**
     * Never returns null, so callers store the result directly.
     */
    private static String nextTokenOrEmpty(MStringTokenizer tok) {
        String x = tok.nextToken();
        return x != null ? x : "";
    }

    // Converts the index of a visible component to the index in the whole table.
    private int toAbsoluteIndex(int n, int[] counter) {
        // Inverse of toCellIndex for visible indices: header components map to the header cell at
        // leftColumn plus their column, lower ones to their row below topRow and column from
        // leftColumn. Example with 4 columns, 2 visible, a header, topRow 1 and counter {1, 2}:
        // visible 4 becomes 2 after the header, row 1, column 1, absolute 4 + ((1 - 1) * 4 + 1) *
        // 2 = 6.
        final int totalCols = getColumnCount();
        if (n < counter[0] * headerRows) {
            // header cells
            n = (n / (counter[0] * visibleCols) * totalCols +
                 (leftColumn + n / counter[0] % visibleCols)) * counter[0] +
                n % counter[0];
        } else {
            n -= counter[0] * headerRows;
            // variable cells
            int r = topRow + n / (counter[1] * visibleCols), col =
                    leftColumn + n / counter[1] % visibleCols;
            n = counter[0] * headerColumns +
                ((r - headerRows / visibleCols) * totalCols + col) *
                counter[1]
                + n % counter[1];
        }
        return n;
    }

    // Converts the index of a component in the whole table to the index among the
    // visible components; returns -1 if it is not visible.
    private int toCellIndex(int n, int[] counter) {
        // A null counter counts one component per cell. The row is found with headerColumns added
        // back, so the header is row 0 when present. Example with 4 columns, 2 visible, 3 visible
        // rows, a header, topRow 1 and counter {1, 2}: absolute 6 gives n 2, row 1, column 1 and
        // visible index 2 + (0 * 2 + 1) * 2 = 4, while absolute 10 is in column 3 and gives -1.
        int upperCounter = counter != null ? counter[0] : 1;
        int lowerCounter = counter != null ? counter[1] : 1;
        if (n < headerColumns * upperCounter) {
            n = n - leftColumn * upperCounter;
            return n >= 0 && n < headerRows * upperCounter ? n : -1;
        }
        // cell position (without extra heading cells)
        n = n - headerColumns * upperCounter;
        final int totalCols = getColumnCount();
        int row = (n / lowerCounter + headerColumns) / totalCols;
        int column = n / lowerCounter % totalCols;
        if (row < topRow ||
            column < leftColumn ||
            row >= topRow + visibleRows - headerRows / visibleCols ||
            column >= leftColumn + visibleCols)
        {
            return -1;
        }
        return headerRows * upperCounter + ((row - topRow) * visibleCols +
                column - leftColumn) * lowerCounter + n % lowerCounter;
    }

    // saves the selection state of the visible checkboxes of the cell
    private void saveCheckboxState(int n) {
        int headerOr = n < headerColumns ? 0 : 1;
        // first is the absolute index of the first checkbox of cell n: per-cell header counts before
        // headerColumns, per-cell variable counts after it.
        int first = checkboxCounts[0] * (n < headerColumns ? n : headerColumns) + checkboxCounts[1] * (n < headerColumns ? 0 : n - headerColumns);
        // visibleCells calls this for cells on screen, so each n2 is a visible index; values past
        // the checkbox arrays are not saved.
        for (int j = 0; j < checkboxCounts[headerOr]; ++j) {
            int n2 = toCellIndex(first + j, checkboxCounts);
            MolButton checkbox = (MolButton) checkboxes.elementAt(n2);
            if (first + j < checkboxValues.length) {
                checkboxValues[first + j] = checkbox.isSelected();
            }
        }
    }

    /**
     * Handles bar changes under the panel's mol lock: it rejects backward moves the input can no
     * longer reach, drops repeated values, turns the vertical value into a table row, brings
     * windowed canvases back into the table when the position changes, and queues the reload.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        final Object source = e.getSource();
        if (source != verticalScrollBar && source != horizontalScrollBar) {
            return;
        }

        final JScrollBar bar = (JScrollBar) source;
        final int newValue = e.getValue();
        // The rate is the new value as a fraction of the bar maximum, e.g. 30 of 120 gives 0.25;
        // the scroll task counts the records up to that fraction of the input when needed.
        final double scrollRate = (double) newValue / bar.getMaximum();

        synchronized (panel.getMolPanelLock()) {
            // All five AdjustmentEvent types are listed, so every value change of a bar is handled
            // the same way.
            switch (e.getAdjustmentType()) {
                case AdjustmentEvent.UNIT_INCREMENT:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.TRACK:

                    // only if the value is big enough or the storage is already loaded up to the requested position
                    final int oldValue = bar == verticalScrollBar ?
                                         committedVertical : committedHorizontal;

                    // Moving forward needs no rewinding, so only backward moves are checked before
                    // the bar is reset.
                    if (newValue < oldValue && !canReachRecord(newValue)) {
                        // shift back to the original position and give up
                        bar.setValue(oldValue);
                        return;
                    }

                    if (bar == verticalScrollBar) {
                        if (lastVerticalEvent == newValue) {
                            return;
                        }
                        lastVerticalEvent = newValue;
                    } else { // horizontal scrolling
                        if (lastHorizontalEvent == newValue) {
                            return;
                        }
                        lastHorizontalEvent = newValue;
                    }

                    int actual = newValue;
                    // vis. row index is always smaller with headerCols / totalCols
                    // than the address in the storage
                    final int totalCols = getColumnCount();
                    // Example: with 4 header cells in 4 columns, bar value 0 is table row 1.
                    if (source == verticalScrollBar) {
                        actual += headerColumns / totalCols;
                    }

                    if ((bar == verticalScrollBar && actual != topRow) ||
                        (bar == horizontalScrollBar && actual != leftColumn)) {
                        // Any canvas in a window or detached from the panel is put back into the
                        // table before its slot shows another record.
                        for (int i = 0; i < panel.getMolCount(); ++i) {
                            ViewCanvas aC = getCanvas(i);
                            if (aC != null &&
                                (aC.isInWin() || aC.getParent() == null)) {
                                // parent == null may hold when the canvas is removed from the panel
                                panel.setWinmode(0, i);
                            }
                        }
                        panel.destroySketcher();
                    }

                    // The actual reload is queued on the serializer thread; committedVertical or
                    // committedHorizontal is updated only after it succeeds, so oldValue here is
                    // the last position that was really displayed.
                    scheduleScroll(bar, oldValue, actual, scrollRate);

                    break;
            }
        }
    }

    /**
     * Sets the value of a scrollbar.
     * If this method is called from the event dispatch thread then it simply calls the
     * setValue method. If it's called from another thread, then invokes the setValue
     * indirectly by calling SwingUtilities.invokeLater. pendingVerticalValue (or
     * pendingHorizontalValue) is set to the value. The corresponding bit of scrollPending
     * is set until the value has been set; while it is set, further calls are ignored.
     * @param bar verticalScrollBar or horizontalScrollBar
     * @param value The new value of the scrollbar.
     */
    private void setScrollValue(final JScrollBar bar, int value) {
        final int flag = (bar == verticalScrollBar) ? 1 : 2;
        final int actualValue;
        synchronized (scrollLock) {
            // A value requested while an earlier one for the same bar is still queued is dropped,
            // not merged.
            if ((scrollPending & flag) != 0) {
                return;
            }
            scrollPending |= flag;
            if (bar == verticalScrollBar) {
                actualValue = pendingVerticalValue = value;
            } else {
                actualValue = pendingHorizontalValue = value;
            }
            // On the dispatch thread the value is applied and the flag cleared at once; from other
            // threads both happen later on the dispatch thread.
            if (EventQueue.isDispatchThread()) {
                bar.setValue(actualValue);
                scrollPending &= ~flag;
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { //this is executed on event dispatcher thread
                        bar.setValue(actualValue);
                        synchronized (scrollLock) {
                            scrollPending &= ~flag;
                        }
                    }
                });
            }
        }
    }

    // Sets the top left table position according to the scrollbar position.
    private void setScrollBarPosition(JScrollBar bar, int pos) {
        if (bar == verticalScrollBar) {
            topRow = pos;
        } else {
            leftColumn = pos;
        }
        // The bar is corrected only when it sits at its end (value + visible amount = maximum,
        // e.g. 7 + 3 = 10) and differs from pos.
        if (pos != bar.getValue() &&
            bar.getValue() + bar.getVisibleAmount() == bar.getMaximum()) {
            // avoids that the value might remain on the last element
            bar.setValue(pos);
        }
    }

    // runs the javascript action of the checkbox at the given position
    // for its current selection state
    private void runButtonAction(MolButton checkbox, int pos2) {
        // The slot is 2 * pos2 plus 1 when selected, matching checkboxActions; slots past the
        // array do nothing, and only js: actions are run.
        pos2 <<= 1;
        if (checkbox.isSelected()) {
            pos2 |= 1;
        }
        if (pos2 < checkboxActions.length) {
            String act = checkboxActions[pos2];
            if (act.startsWith("js:")) {
                panel.js(act);
            }
        }
    }

    /**
     * The range covers the scrolled rows (table rows minus the header row) but never less than the
     * visible amount, e.g. 1 data row and 2 visible rows give 2, keeping the bar valid for a short
     * table.
     */
    private int computeScrollMax() {
        final int visCount = visibleRows - headerRows / visibleCols;
        final int rowCnt = computeRowCount();
        final int colCnt = getColumnCount();
        return Math.max(rowCnt - headerColumns / colCnt, visCount);
    }

    /**
     * Whole-table cell index of the first cell in topRow, counting the header row as row 0.
     */
    public int getTopLeft() {
        return topRow * getColumnCount();
    }

    /**
     * Scrolls synchronously to the row holding topLeft, e.g. 9 with 4 columns is row 2. The
     * listener is detached while the bar is set so no task is queued, and scrollTo then refills
     * the cells at once.
     */
    public void setTopLeft(int topLeft) {
        if (!EventQueue.isDispatchThread()) {
            throw new RuntimeException(
                    "GridBagView.setTopLeft must be called on the event dispatching thread");
        }
        final int row = topLeft / getColumnCount();
        if (verticalScrollBar == null) {
            return;
        }
        verticalScrollBar.removeAdjustmentListener(this);
        // the bar's value leaves the header row out; the next event from the bar is compared to it
        verticalScrollBar.setValue(row - headerColumns / getColumnCount());
        lastVerticalEvent = verticalScrollBar.getValue();
        verticalScrollBar.addAdjustmentListener(this);
        scrollTo(verticalScrollBar, topRow, row);
    }

    /**
     * Callable from any thread: the maximum is applied on the event dispatch thread, directly or
     * through invokeLater.
     */
    public void setVerticalScrollBarMaximum(final int newMax) {
        if(verticalScrollBar == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            applyVerticalMaximum(newMax);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { //this is executed on event dispatcher thread
                    applyVerticalMaximum(newMax);
                }
            });
        }
    }

    /**
     * A vertical value queued by setScrollValue is applied here first, before the maximum changes.
     * Otherwise, when the maximum shrinks to or below the current value, the value is scaled
     * proportionally with all listeners detached so no scroll starts; e.g. 90 of 100 with a new
     * maximum 50 becomes 45.
     */
    private void applyVerticalMaximum(int newMax) {
        boolean pendingScroll = false;
        synchronized(scrollLock) {
            if ((scrollPending & 1) != 0) {
                verticalScrollBar.setValue(pendingVerticalValue);
                scrollPending &= ~1;
                pendingScroll = true;
            }
        }
        if(!pendingScroll) {
            int oldMax = verticalScrollBar.getMaximum();
            int oldValue = verticalScrollBar.getValue();
            if (newMax <= oldValue && newMax < oldMax) {
                AdjustmentListener[] listeners = verticalScrollBar.getAdjustmentListeners();
                for (int i = 0; i < listeners.length; i++) {
                    verticalScrollBar.removeAdjustmentListener(listeners[i]);
                }
                final int alteredValue = (int) ((double) oldValue / oldMax * newMax);
                verticalScrollBar.setValue(alteredValue);
                for (int i = 0; i < listeners.length; i++) {
                    verticalScrollBar.addAdjustmentListener(listeners[i]);
                }
            }
        }
        verticalScrollBar.setMaximum(newMax);
    }

    public void setScrollBarsValue(int x, int y) {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.setValue(x);
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.setValue(y);
        }
    }

    public int getScrollBarRowIncrement() {
        return 1;
    }

    /**
     * -1 marks a missing bar; getScrollBarsMin and getScrollBarsValue use the same convention.
     */
    public int[] getScrollBarsMax() {
        int[] maxvals = { -1, -1 };
        if (horizontalScrollBar != null) {
            maxvals[0] = horizontalScrollBar.getMaximum();
        }
        if (verticalScrollBar != null) {
            maxvals[1] = verticalScrollBar.getMaximum();
        }
        return maxvals;
    }

    public void setScrollBarsMax(int x, int y) {
        JScrollBar xSB = horizontalScrollBar, ySB = verticalScrollBar;
        if (xSB != null) {
            xSB.setMaximum(x);
        }
        if (ySB != null) {
            ySB.setMaximum(y);
        }
    }

    public int[] getScrollBarsMin() {
        int[] minvals = { -1, -1 };
        if (horizontalScrollBar != null) {
            minvals[0] = horizontalScrollBar.getMinimum();
        }
        if (verticalScrollBar != null) {
            minvals[1] = verticalScrollBar.getMinimum();
        }
        return minvals;
    }

    public int[] getScrollBarsValue() {
        int[] values = { -1, -1 };
        if (horizontalScrollBar != null) {
            values[0] = horizontalScrollBar.getValue();
        }
        if (verticalScrollBar != null) {
            values[1] = verticalScrollBar.getValue();
        }
        return values;
    }

    /**
     * Selects the canvas at the given position. If the canvas is not visible then
     * the panel scrolls so that it becomes visible.
     *
     * @param pos the position in a virtual one-dimensional array.
     * @return true if the selected position has changed
     */
    public boolean setSelectedCellIndex(int pos) {
        // Nothing scrolls when pos is negative or already visible; the window is read from the bar
        // values, which may be ahead of topRow and leftColumn while a scroll is queued.
        int curPos = panel.getSelectedCellIndex();
        if (pos >= 0 && toCellIndex(pos, canvasCounts) < 0) {
            final int rowCnt = computeRowCount();
            final int colCnt = getColumnCount();

            // part of the coordinate is implicitly set by the actual horizontal or vertical scrollbar position
            int leftColumn0 = leftColumn;
            if(horizontalScrollBar != null) {
                leftColumn0 = horizontalScrollBar.getValue();
            }
            int topRow0 = topRow;
            if(verticalScrollBar != null) {
                topRow0 = verticalScrollBar.getValue() + headerColumns / colCnt;
            }

            final int curPos0 = curPos >= 0 ? curPos : topRow0 * colCnt - headerColumns + canvasCounts[0] + leftColumn0;

            if(horizontalScrollBar != null) {
                final int oldValue = horizontalScrollBar.getValue();
                final int curCol = curPos0 % colCnt;
                final int newCol = pos % colCnt;
                final int colShift = newCol - curCol;
                int newValue;
                // A move by whole pages with the current column on screen shifts the window by the
                // same amount; otherwise the new column goes to the right edge when right of the
                // window start, else to the left edge. E.g. 2 visible columns, window 0, from
                // column 1 to 3 gives window 2, from 1 to 2 gives 2 - 2 + 1 = 1.
                if(colShift / visibleCols * visibleCols == colShift &&
                        curCol >= leftColumn0 && curCol < leftColumn0 + visibleCols) {
                    newValue = colShift + leftColumn0;
                } else if(newCol > oldValue) {
                    newValue = newCol - visibleCols + 1;
                } else {
                    newValue = newCol;
                }
                if(newValue < 0) {
                    newValue = 0;
                } else if(newValue > colCnt - visibleCols) {
                    newValue = colCnt - visibleCols;
                }
                if(oldValue != newValue) {
                    horizontalScrollBar.setValue(newValue);
                }
            }
            if(verticalScrollBar != null) {
                final int oldValue = verticalScrollBar.getValue();
                final int curRow = (curPos0 + headerColumns - canvasCounts[0]) / colCnt;
                final int newRow = (pos + headerColumns - canvasCounts[0]) / colCnt;
                final int rowShift = newRow - curRow;
                final int visibleRows0 = visibleRows - headerColumns / colCnt;
                int newValue;
                // The same rule in rows, with the header row left out of the page size and
                // subtracted again for the scroll value.
                if(rowShift / visibleRows0 * visibleRows0 == rowShift &&
                        curRow >= topRow0 && curRow < topRow0 + visibleRows0) {
                    newValue = rowShift + topRow0;
                } else if(newRow - headerColumns / colCnt> oldValue) {
                    newValue = newRow - visibleRows0 + 1;
                } else {
                    newValue = newRow;
                }
                if(newValue < headerColumns / colCnt) {
                    newValue = headerColumns / colCnt;
                } else if(newValue > rowCnt - visibleRows0) {
                    newValue = rowCnt - visibleRows0;
                }
                final int newScrollValue = newValue - headerColumns / colCnt;
                if(oldValue != newScrollValue) {
                    verticalScrollBar.setValue(newScrollValue);
                }
            }
        }
        // The result tells whether the selected index changed; scrolling alone does not count.
        if(curPos != pos) {
            if(pos >= 0) {
                final ViewCanvas canvas = getCanvas(pos);
                panel.updateCleanDim(canvas);
                if(canvas != null) {
                    canvas.repaint();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void unselectMoleculeCell(int cell) {
        final Component canvas = getCanvas(cell);
        if(canvas != null) {
            canvas.repaint();
        }
    }

    public int molCellIndexFromCellIndex(int i) {
        return i;
    }

    public int recordIndexFromMolCellIndex(int mci) {
        return mci;
    }

    public String fieldKeyFromMolCellIndex(int mci) {
        return null;
    }

    /**
     * Cells of the whole table minus the header cells, including empty cells in the last row.
     */
    public int getCellCount() {
        return computeRowCount() * getColumnCount() - headerColumns;
    }

    /**
     * Number of rows of the whole table, computed from the storage size
     * unless the panel specifies it.
     * @return the number of rows
     */
    private int computeRowCount() {
        // A panel row count of 0 means derive it: the ceiling of (records + header cells) /
        // columns, counting an empty storage as one record; e.g. 10 records, 4 columns and 4
        // header cells give 17 / 4 = 4 rows.
        int rowCount0 = panel.getRowCount0();
        if(rowCount0 == 0) {
            final int columnCount = getColumnCount();
            final int numRecords = storage.getSize();
            rowCount0 = ((numRecords == 0 ? 1 : numRecords) +
                         headerColumns + columnCount - 1) / columnCount;
        }
        return rowCount0;
    }

    public int getColumnCount() {
        return panel.getColumnCount();
    }

    public int getNumRecordsInARow() {
        return getColumnCount();
    }

    /**
     * For mode 0 the result is the largest scale fitting the record's document into the cell size
     * of its canvas type, setting the painter's bounds first if needed; it is -1 when sizes,
     * document or painter are missing, and other modes go to the superclass.
     */
    public double getBestTabScale(int recordIdx, int mode) {
        if(mode != 0) {
            return super.getBestTabScale(recordIdx, mode);
        }
        double ret = -1;
        if (cellSizes != null) {
            final int headerCanvases = canvasCounts[0] * headerRows;
            final int n2 = recordIdx < headerCanvases ?
                    canvasCounts[0] > 0 ? recordIdx % canvasCounts[0] : -1 :
                    canvasCounts[0] + (recordIdx - headerCanvases) % canvasCounts[1];
            MDocument doc = null;
            try {
                synchronized (storage) {
                    doc = storage.getMainDoc(recordIdx, null);
                }
            } catch(MDocStorage.RecordUnavailableException ex) {
                panel.getErrorDisplay().error("Cannot get non-existent record", ex);
            } catch(MDocStorage.CancellationException ex) {
                panel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
            } catch(IOException ex) {
                panel.getErrorDisplay().error("Cannot get document in record", ex);
            }
            if (n2 >= 0 && doc != null) {
                Dimension sC = cellSizes[n2];
                MolPainter mP = storage.getMolPainter(recordIdx, null);
                if (mP != null && sC != null) {
                    if(!mP.areBoundsSet()) {
                        mP.setBoundsFor(doc);
                    }
                    ret = mP.maxScale(sC);
                }
            }
        }
        return ret;
    }

    public int getVisibleCanvasCount() {
        return canvases != null ? canvases.size() : 0;
    }

    public void waitForUpdate() {
        serializer.waitFor();
    }

    /**
     * The table is disabled before the task is queued, and the task is pushed together with a
     * GridBagEnableTask for this view under the serializer's lock.
     */
    private void enqueueTask(Runnable task) {
        setTableContentsEnabled(false);
        synchronized(serializer.getLock()) {
            serializer.push(task, new GridBagEnableTask(this));
        }
    }

    /**
     * oldValue is the last committed position, to which a cancelled scroll returns.
     */
    private void scheduleScroll(final JScrollBar bar, final int oldValue, final int newValue, final double scrollRate) {
        enqueueTask(new GridBagScrollTask(this, scrollRate, bar, oldValue, newValue));
    }

    /**
     * Checkbox states of the old window are saved before topRow or leftColumn change, and cells
     * are refilled only after. The committed value moves only on success; on cancellation the bar
     * is reset through setScrollValue, which works from any thread, and the selected cell's
     * animation is restarted on the dispatch thread.
     */
    private void scrollTo(JScrollBar bar, int oldValue, int newValue) {
        try {
            visibleCells(false); // save state
            setScrollBarPosition(bar, newValue);
            visibleCells(true); // restore component states

            if (bar == verticalScrollBar) {
                committedVertical = newValue;
            } else { // horizontal scrolling
                committedHorizontal = newValue;
            }

            if (panel.getSelectedCellIndex() >= 0) {
                if (EventQueue.isDispatchThread()) {
                    animateSelected();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            animateSelected();
                        }
                    });
                }
            }

        } catch (MDocStorage.CancellationException e) {
            setScrollValue(bar, oldValue); // revert scroll value
            e.finishCancel();
        }
    }

    private void animateSelected() {
        final int selectedCellIndex = panel.getSelectedCellIndex();
        if(selectedCellIndex >= 0) {
            int anim = panel.getAnimLength(selectedCellIndex);
            panel.setAnimated(selectedCellIndex, anim);
        }
    }

    /**
     * Queued through enqueueTask, so the table is disabled while the task is pending.
     */
    private void jumpToEnd() {
        enqueueTask(new GridBagJumpToEndTask(this));
    }

    // accessors for the tasks GridBagEnableTask, GridBagScrollTask and GridBagJumpToEndTask
    static MDocStorage getStorageOf(GridBagView v) { return v.storage; }
    static JScrollBar getVerticalBarOf(GridBagView v) { return v.verticalScrollBar; }
    static ViewPanel getPanelOf(GridBagView v) { return v.panel; }
    static int getScrollMaxOf(GridBagView v) { return v.computeScrollMax(); }
    static int getRowCountOf(GridBagView v) { return v.computeRowCount(); }
    static void setScrollValueOf(GridBagView v, JScrollBar bar, int value) { v.setScrollValue(bar, value); }
    static void applyScrollOf(GridBagView v, JScrollBar bar, int oldValue, int newValue) { v.scrollTo(bar, oldValue, newValue); }
    static void selectCellOf(GridBagView v, int row, int col) { v.selectCell(row, col); }
    static void setVerticalScrollOf(GridBagView v, int value) { v.setVerticalScroll(value); }

    /**
     * Returns null at the end of the string, str for an empty token and the trimmed token
     * otherwise.
     */
    private static String nextTokenOr(MStringTokenizer tok, String str) {
        String s1 = tok.trimNextToken();
        return s1 == null ? null : s1.length() != 0 ? s1 : str;
    }

    /**
     * Reallocates the transient frame and image caches after default deserialization.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        allocateFrames();
    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }

    /**
     * Label whose minimum, preferred and actual width is never smaller than
     * the width of its text.
     */
    private class ViewLabel extends JLabel {

        public ViewLabel() {
            super();
        }

        public ViewLabel(String text) {
            super(text);
        }

        /**
         * Pixel width of the text in the current font, 0 for null text.
         */
        private int textWidth() {
            int textWidth = 0;
            final String text = getText();
            if(text != null) {
                final FontMetrics fm = getFontMetrics(getFont());
                textWidth = fm.stringWidth(text);
            }
            return textWidth;
        }


        //method is overridden not to allow the minimum size to be smaller
        //than text
        public Dimension getMinimumSize() {
           Dimension size = super.getMinimumSize();
           final int textWidth = textWidth();
           if(size.width < textWidth) {
               size.width = textWidth;
           }
           return size;
        }


        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            final int textWidth = textWidth();
            if(size.width < textWidth) {
                size.width = textWidth;
            }
            return size;
        }

        /**
         * Even the reported size is widened, so layout code reading getSize sees room for the
         * whole text.
         */
        public Dimension getSize() {
            Dimension size = super.getSize();
            final int textWidth = textWidth();
            if(size.width < textWidth) {
                size.width = textWidth;
            }
            return size;
        }


    } // end inner class ViewLabel

}
