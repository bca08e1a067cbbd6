package beldetia.marvin.view.swing;

import beldetia.marvin.util.Environment;
import beldetia.marvin.view.swing.modules.GridBagView;

import javax.swing.JApplet;

/**
 * The viewer as an applet: a grid built from the applet's parameters.
 */
public class ViewApplet extends JApplet {

    private static final long serialVersionUID = 1L;

    public void init() {
        // Set before the panel and view are built.
        Environment.APPLET = true;
        // With a null map, every parameter comes from the applet; the view gets a null storage.
        ViewPanel panel = new ViewPanel(this, null, new GridBagView(null, null));
        getContentPane().add(panel);
        panel.updateVisibleCells();
    }
}
