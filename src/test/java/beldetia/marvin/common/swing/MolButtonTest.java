/*
 * Drives a MolButton through synthetic mouse presses and releases on the event thread. It checks
 * the selected state after each click, and also from inside a listener added after construction. A
 * button made with the two-argument constructor acts as a toggle unless it is disabled; one made
 * with the one-argument constructor stays unselected.
 */
package beldetia.marvin.common.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A MolButton checkbox toggles on a click before later mouse listeners (the panel's) run. */
class MolButtonTest {

    private static void click(MolButton b) {
        // MOUSE_PRESSED and MOUSE_RELEASED are adjacent ids, so each call dispatches a button-1
        // press and then a release at (5, 5) with click count 1.
        for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; ++id) {
            b.dispatchEvent(new MouseEvent(b, id, 0L, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false,
                    MouseEvent.BUTTON1));
        }
    }

    @Test
    void checkboxTogglesBeforeLaterListeners() throws Exception {
        // Builds and clicks the components on the event thread; a failing assertion inside run()
        // reaches the test as an exception from invokeAndWait.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                final MolButton box = new MolButton("x", 1);
                // Gives the button a 40x20 size, so the event point (5, 5) falls inside it.
                box.setSize(40, 20);
                // A one-element array lets the anonymous listener store a value that the enclosing
                // code can read afterwards.
                final Boolean[] seen = new Boolean[1];
                // This listener is added after the constructor, so it sees the state left by the
                // button's own handling of the same release.
                box.addMouseListener(new MouseAdapter() {
                    public void mouseReleased(MouseEvent e) {
                        seen[0] = Boolean.valueOf(box.isSelected());
                    }
                });
                click(box);
                assertTrue(box.isSelected());
                assertEquals(Boolean.TRUE, seen[0]);
                click(box);
                assertFalse(box.isSelected());
                assertEquals(Boolean.FALSE, seen[0]);
                // A disabled toggle ignores the click and stays unselected.
                box.setEnabled(false);
                click(box);
                assertFalse(box.isSelected());

                // The one-argument form is the plain push button; a click must not select it.
                MolButton push = new MolButton("p");
                push.setSize(40, 20);
                click(push);
                assertFalse(push.isSelected());
            }
        });
    }
}
