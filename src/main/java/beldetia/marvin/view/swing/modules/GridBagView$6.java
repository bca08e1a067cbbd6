package beldetia.marvin.view.swing.modules;

import javax.swing.SwingUtilities;

class GridBagView$6
implements Runnable
{
    private final GridBagView view;

    GridBagView$6 (GridBagView view)
    {
      this.view = view;
    }

    public void run()
    {
        // Swing components are enabled only on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setTableContentsEnabled(true);
            }
        });
    }
}
