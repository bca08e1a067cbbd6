package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;

import java.awt.Window;
import java.io.Serializable;

/**
 * A way of showing the records of a storage in a {@link ViewPanel}: it builds the panel's
 * components and fills them with the records. These are the members the panel calls.
 */
public abstract class ViewHandler implements Serializable {

    /**
     * Non-transient fields of subclasses must be serializable too, or writing the handler fails.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Builds the components of the panel; nothing is read from the storage yet.
     *
     * @param panel the panel to fill
     * @param w the window of the panel, or null
     */
    protected abstract void init(ViewPanel panel, Window w);

    /** Passes the panel's new debug level on to the components. */
    protected abstract void setDebug();

    /**
     * Fills the visible cells from the storage, or saves their state before they change.
     *
     * @param visible true to fill, false to save
     * @throws MDocStorage.CancellationException when the user cancelled the reading
     */
    protected abstract void visibleCells(boolean visible) throws MDocStorage.CancellationException;

    public abstract MDocStorage getStorage();

    /**
     * ViewApp casts the result to GridBagCellFiller when the handler is a GridBagView.
     */
    public abstract CellFiller getCellFiller();

    /**
     * Runs the action of a button, checkbox or image the mouse was released over.
     *
     * @param button the button
     */
    protected abstract void mouseReleasedOver(MolButton button);

    /**
     * Moves the selection or scrolls; Enter opens the selected record.
     *
     * @param keyCode the code of the pressed key
     */
    protected abstract void keyPressed(int keyCode);

    /**
     * Stores a value of a record.
     *
     * @param value the value, a document when column is null
     * @param row the record
     * @param column the field, null for the document
     */
    protected abstract void setValueAt(Object value, int row, String column);

    /**
     * Shows the stored document of a record in its canvas, if it is visible.
     *
     * @param recordIdx the record
     * @param explicitPainter whether the stored painter replaces the canvas's
     */
    protected abstract void initMainDocumentInRecord(int recordIdx, boolean explicitPainter);

    /**
     * Tells the handler that the molecule of a record has changed.
     *
     * @param recordIdx the record
     */
    protected abstract void updateRecord(int recordIdx);

    /**
     * Moves the canvas of a record into its own window (mode 1) or back into the grid (mode 0).
     *
     * @param mode the window mode
     * @param pos the record
     */
    protected abstract void setWinmode(int mode, int pos);

    /**
     * Selects a cell, scrolling to it when needed.
     *
     * @param pos the cell
     * @return true if the selected cell has changed
     */
    public abstract boolean setSelectedCellIndex(int pos);

    /**
     * The panel calls this with the previous selection, after storing the new one, and only when
     * setSelectedCellIndex returned true.
     */
    public abstract void unselectMoleculeCell(int cell);

    public abstract String getL(int pos);

    public abstract void setL(int pos, String text);

    public abstract String getT(int pos);

    public abstract void setT(int pos, String text);

    /**
     * Called by the panel with true only when getAnimLength is above 0.
     */
    public abstract void setAnimated(int pos, boolean animated);

    /**
     * The panel passes its arguments through unchanged.
     */
    public abstract void setVisibleSize(int rows, int cols);

    /**
     * Shows a record in a visible canvas. Subclasses call this first.
     *
     * @param common the painter settings of the panel
     * @param visIdx the visible canvas
     * @param recordIdx the record
     * @throws MDocStorage.RecordUnavailableException when the record does not exist
     * @throws MDocStorage.CancellationException when the user cancelled the reading
     */
    public void setVisibleCanvas(MolPainterCommon common, int visIdx, int recordIdx)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        // nothing common to all handlers: the subclass fills the canvas
    }

    /**
     * The scale the record is best shown with in a table cell.
     *
     * @param recordIdx the record
     * @param mode the window mode
     * @return the scale, or -1 when there is no preferred one
     */
    public double getBestTabScale(int recordIdx, int mode) {
        // -1 when the subclass gives no preferred scale.
        return -1;
    }
}
