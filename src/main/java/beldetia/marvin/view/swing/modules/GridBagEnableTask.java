/*
 * Runnable that, on whatever thread runs it, queues a Swing event-thread task that re-enables the
 * given view's table contents.
 */
package beldetia.marvin.view.swing.modules;

import javax.swing.SwingUtilities;

class GridBagEnableTask
implements Runnable
{
    private final GridBagView view;

    GridBagEnableTask (GridBagView view)
    {
      this.view = view;
    }

    public void run()
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setTableContentsEnabled(true);
            }
        });
    }
}
