package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * The window a record's canvas is moved into; closing it puts the canvas back into the grid.
 * Driven through {@link #callback}: "setIndex" (Integer record), "setViewPanel", "init",
 * "setTitle" (MDocument: the molecule's name), "setViewCanvas" (the canvas to show).
 */
public class MViewFrame extends JDialog implements CallbackIface {

    private static final long serialVersionUID = 1L;

    private ViewPanel panel;
    private int index;

    public MViewFrame() {
    }

    public MViewFrame(Frame owner) {
        super(owner);
    }

    public MViewFrame(Dialog owner) {
        super(owner);
    }

    public Object callback(String name, Object arg) {
        if ("setIndex".equals(name)) {
            index = ((Integer) arg).intValue();
        } else if ("setViewPanel".equals(name)) {
            panel = (ViewPanel) arg;
        } else if ("init".equals(name)) {
            // Closing must not hide or dispose of the frame by itself: the listener asks the panel
            // to move the canvas back (mode 0) instead.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            // Every "init" adds one more listener, so it is sent once per frame; panel and index
            // are read when the window closes, so they must be set by then.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    panel.setWinmode(0, index);
                }
            });
        } else if ("setTitle".equals(name)) {
            String title = ((MDocument) arg).getMainMoleculeGraph().getName();
            setTitle(title != null ? title : "");
        } else if ("setViewCanvas".equals(name)) {
            ViewCanvas canvas = (ViewCanvas) arg;
            // The old canvas is removed first so that only the new one is in the frame;
            // setWinmode(1) then gives it its window size.
            getContentPane().removeAll();
            getContentPane().add(canvas);
            canvas.setWinmode(1);
        }
        return null;
    }
}
