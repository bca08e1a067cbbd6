/*
 * Jumps a grid view to the end of its table: it counts all records in storage under a modal
 * progress dialog while holding the storage lock, then on the Swing event thread selects the last
 * cell or scrolls the vertical bar toward the last row.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.MDialogProgressMonitor;

import java.io.IOException;

import javax.swing.SwingUtilities;

class GridBagJumpToEndTask
implements Runnable
{
    private final GridBagView view;

    GridBagJumpToEndTask (GridBagView view) {
      this.view = view;
    }

    public void run()
    {
        MDialogProgressMonitor dialog =
                new MDialogProgressMonitor(GridBagView.getPanelOf(view), "Searching the end of table.");
        dialog.setModal(true);
        final int columnCount = view.getColumnCount();
        int availableRecords;
        try {
            synchronized(GridBagView.getStorageOf(view)) {
                availableRecords = GridBagView.getStorageOf(view).countRecordsInFraction(
                        1.0, columnCount, dialog);
            }

            // A negative count ends the task with no selection or scroll change.
            if(availableRecords < 0)
                return;
        } catch(IOException e) {
            GridBagView.getPanelOf(view).getErrorDisplay().error("Input error while searching end of file.", e);
            return;
        }
        // Row that holds the last record: 25 records in 4 columns give row 6.
        final int rowIndex = availableRecords / columnCount;

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // If a cell is selected in a selectable panel, the bottom-right cell is selected.
                // Otherwise the bar moves to that row, capped at maximum minus visible amount: row
                // 50 with maximum 40 and 10 visible gives 30.
                if(GridBagView.getPanelOf(view).getSelectedCellIndex() >= 0 &&
                        GridBagView.getPanelOf(view).isSelectable()) {
                    int rowCount = GridBagView.getRowCountOf(view);
                    int columnCount = view.getColumnCount();
                    GridBagView.selectCellOf(view, rowCount - 1, columnCount - 1);
                } else {
                    int visibleAmount = GridBagView.getVerticalBarOf(view).getVisibleAmount();
                    int maxValue = GridBagView.getVerticalBarOf(view).getMaximum() - visibleAmount;
                    int value = Math.min(rowIndex, maxValue);
                    GridBagView.setVerticalScrollOf(view, value);
                }
            } } );
    }
}
