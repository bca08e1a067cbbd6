/*
 * Runs MDocStorage.getMainDoc on a daemon worker over an endlessly repeating SD stream, with a
 * modal MDialogProgressMonitor. The test finds the monitor's dialog among the open windows by its
 * title. It then checks that records keep arriving while the dialog shows, clicks the dialog's
 * button, and expects a cancellation. The worker and the test thread share the volatile record
 * count and a result array. All of the polling waits share one 10-second deadline, and closeDialog
 * disposes any dialog that a failed run leaves open.
 */
package beldetia.marvin.swing;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The progress dialog shows while the storage reads on a worker, and its Cancel ends the read. */
class MDialogProgressMonitorTest {

    /**
     * The same title is passed to the monitor and used by dialog() to find its window.
     */
    private static final String TITLE = "Filling table.";
    // records read by the worker, watched from the test thread
    private volatile int records;

    /**
     * Scans all windows for a visible JDialog with TITLE; it returns null when there is none, so
     * the polling loops end either when the dialog appears or when it is gone.
     */
    private static JDialog dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible() && TITLE.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Depth-first search in component order that returns the first JButton, recursing into child
     * containers, or null if there is none; the test treats that first button as Cancel.
     */
    private static JButton button(Container c) {
        for (Component k : c.getComponents()) {
            JButton b = k instanceof JButton ? (JButton) k
                    : k instanceof Container ? button((Container) k) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Runs on the event thread after each test, so a dialog left visible by a failed assertion
     * does not leak into the next test.
     */
    @AfterEach
    void closeDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (dialog() != null) {
                    dialog().dispose();
                }
            }
        });
    }

    @Test
    void dialogShowsWithoutBlockingAndCancels() throws Exception {
        final byte[] sdf = Files.readAllBytes(Paths.get("examples/molecules.sdf"));
        // an endless SD input: only Cancel can end the read
        InputStream endless = new InputStream() {
            private int pos;
            public int read() {
                // The index pos++ % length restarts the file after its last byte, and & 0xff turns
                // a signed byte such as -1 into 255, so read() never returns the -1 that marks end
                // of stream.
                return sdf[pos++ % sdf.length] & 0xff;
            }
        };
        final MDocStorage storage = new MDocStorage(new MolImporter(endless), 3);
        storage.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage s, MDocument doc, int index) {
                // Called on the worker thread; the volatile field makes each new index visible to
                // the polling loop on the test thread.
                records = index;
            }
            public void storageSizeChanged(MDocStorage s, int oldSize, int newSize) {
            }
        });
        final MDialogProgressMonitor monitor = new MDialogProgressMonitor(null, TITLE);
        // A modal dialog is used so the test shows the read goes on even while a modal window is
        // open.
        monitor.setModal(true);
        final Object[] result = new Object[1];
        Thread worker = new Thread() {
            public void run() {
                try {
                    // The endless stream never reaches this index, so the call can end only by an
                    // exception.
                    storage.getMainDoc(Integer.MAX_VALUE - 1, monitor);
                } catch (MDocStorage.CancellationException e) {
                    result[0] = e;
                    e.finishCancel();
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        // Daemon, so a worker stuck reading cannot keep the JVM alive after the test.
        worker.setDaemon(true);
        worker.start();
        long end = System.currentTimeMillis() + 10000;
        while (dialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        final JDialog d = dialog();
        assertNotNull(d);
        // Baseline count: the loop below demands 50 more records while the dialog is visible.
        int seen = records;
        while (records < seen + 50 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(records >= seen + 50, "worker blocked while the dialog shows");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button(d.getContentPane()).doClick();
            }
        });
        // The cancel flag must already be set when doClick returns on the event thread.
        assertTrue(monitor.isCancelled());
        // The join is bounded; if the worker is still reading, result[0] is still null and the
        // next assertion fails.
        worker.join(10000);
        assertTrue(result[0] instanceof MDocStorage.CancellationException);
        // The dialog closes after the cancel, possibly later, so the test polls until it is gone.
        while (dialog() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(dialog());
    }
}
