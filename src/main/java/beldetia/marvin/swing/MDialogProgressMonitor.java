package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Progress monitor showing a dialog with a progress bar and a Cancel button when an
 * operation lasts. The working thread is never blocked: the dialog lives on the event thread,
 * appears only some time after the first progress report and goes away at done().
 */
public class MDialogProgressMonitor implements MProgressMonitor {

    // time from the first progress report to the dialog, and between bar updates (ms)
    private static final int SHOW_DELAY = 300;
    private static final int UPDATE_DELAY = 100;

    private final Component parent;
    private final String title;
    /**
     * Volatile because it is set by the caller and read on the event thread.
     */
    private volatile boolean modal;
    private volatile double progress;
    private volatile boolean cancelled;
    private volatile boolean done;
    /**
     * Guarded by this; true once the timer has been started.
     */
    private boolean started;

    // used on the event thread only
    private JDialog dialog;
    private JProgressBar bar;

    /**
     * @param parent the dialog's owner is this component's window; may be null
     * @param title the dialog's title
     */
    public MDialogProgressMonitor(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    /**
     * Sets the modality of the dialog; call it before the operation starts.
     * @param modal true for a modal dialog
     */
    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setProgress(double fraction) {
        // Written before the started check, so every report reaches the bar, not only the first.
        progress = fraction;
        // Only the first report starts the timer, and none does after done().
        synchronized (this) {
            if (started || done) {
                return;
            }
            started = true;
        }
        // A Swing Timer fires on the event thread, which is the only thread that touches dialog
        // and bar.
        Timer timer = new Timer(UPDATE_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // If done() comes before SHOW_DELAY, the timer stops before any dialog is made.
                if (done) {
                    ((Timer) e.getSource()).stop();
                } else {
                    update();
                }
            }
        });
        // The first tick comes after 300 ms, then one every 100 ms.
        timer.setInitialDelay(SHOW_DELAY);
        timer.start();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void done() {
        // Set before the disposal is queued, so a pending tick or the pending show sees it.
        done = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dispose();
                    dialog = null;
                }
            }
        });
    }

    // Creates the dialog at the first call, then moves the bar.
    private void update() {
        if (dialog == null) {
            // A Window parent owns the dialog itself; a null parent gives an ownerless dialog.
            Window owner = parent == null || parent instanceof Window ?
                    (Window) parent : SwingUtilities.getWindowAncestor(parent);
            final JDialog d = new JDialog(owner, title);
            d.setModal(modal);
            // Closing the window acts as Cancel instead of hiding the dialog.
            d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // Bar range 0..1000; a fraction of 0.25 shows as 250.
            bar = new JProgressBar(0, 1000);
            final JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelled = true;
                    // Disabled after the first click, so cancelling happens once.
                    cancel.setEnabled(false);
                }
            });
            d.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel.doClick();
                }
            });
            JPanel content = new JPanel(new BorderLayout(10, 10));
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.add(bar, BorderLayout.CENTER);
            content.add(cancel, BorderLayout.EAST);
            d.setContentPane(content);
            d.pack();
            d.setLocationRelativeTo(parent);
            // Stored before it is shown, so done() disposes it even while the show is still
            // queued.
            dialog = d;
            // Shown by a later event, since a modal dialog blocks until it is disposed.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // Skipped when done() came in between.
                    if (!done) {
                        d.setVisible(true);
                    }
                }
            });
        }
        bar.setValue((int) (progress * 1000));
    }
}
