/*
 * Scrolls a grid view to a fraction of its table. If the fraction is nonzero, storage cannot give
 * it quickly, and the bar is the view's vertical bar, the records up to that fraction are counted
 * under a modal progress dialog while holding the storage lock, and the bar goes to the matching
 * row. Otherwise the fallback value is applied on the event thread.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.MDialogProgressMonitor;

import java.io.IOException;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class GridBagScrollTask
implements Runnable
{
    private final JScrollBar scrollBar;

    private final int startValue;

    private final int fallbackValue;

    private final double fraction;

    private final GridBagView view;

    GridBagScrollTask (GridBagView view, double fraction,
            JScrollBar bar, int startValue, int fallbackValue) {

        this.view = view;
        this.fraction = fraction;
        this.scrollBar = bar;
        this.startValue = startValue;
        this.fallbackValue = fallbackValue;
    }

    public void run()
    {
        final boolean total =
                fraction != 0.0 && !GridBagView.getStorageOf(view).isFractionQuicklyAvailable(fraction);
        if(total &&
                scrollBar == GridBagView.getVerticalBarOf(view)) {
            MDialogProgressMonitor dialog =
                    new MDialogProgressMonitor(GridBagView.getPanelOf(view), "Searching position in table.");
            dialog.setModal(true);
            final int columnCount = view.getColumnCount();

            int availableRecords;
            try {
                synchronized(GridBagView.getStorageOf(view)) {
                    availableRecords = GridBagView.getStorageOf(view).countRecordsInFraction(
                            fraction, columnCount, dialog);
                }

                // On a negative count the bar is reset to its start value on this thread, and no
                // new position is applied.
                if(availableRecords < 0) {
                    GridBagView.setScrollValueOf(view, scrollBar, startValue);
                    return;
                }
            } catch(IOException e) {
                // On a read failure the error is reported and the bar is left as it is.
                GridBagView.getPanelOf(view).getErrorDisplay().error("Input error while searching end of file.", e);
                return;
            }
            
            int visibleAmount = GridBagView.getVerticalBarOf(view).getVisibleAmount();
            int maxValue = GridBagView.getScrollMaxOf(view) - visibleAmount;
            // Target row is records divided by columns, capped at scroll maximum minus visible
            // amount: 100 records in 5 columns, with maximum 18 and 6 visible, gives min(20, 12) =
            // 12.
            final int minValue = Math.min(availableRecords / columnCount, maxValue);

            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    GridBagView.applyScrollOf(view, scrollBar, startValue,minValue);
                }
            } );
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    GridBagView.applyScrollOf(view, scrollBar, startValue,fallbackValue);
                }
            } );
        }
    }
}
