/*
 * Checks the MStringTokenizer rules: the first character of the input is the separator, adjacent
 * separators give empty tokens, the trim reads return null or a given default past the end, and
 * back() steps back. It then builds a ViewPanel over a GridBagView with an empty storage and
 * checks the grid-bag constraints of the single default canvas.
 */
package beldetia.marvin.util.text;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.GridBagView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Tokenizer rules that GridBagView's layout and parameter parsing rely on. */
class MStringTokenizerTest {

    @Test
    void firstCharacterSeparatesAndDefaultsApply() {
        // The separator is ':', so '|' stays inside "a|b", "::" yields an empty token, " c " is
        // trimmed to "c", and the trailing ':' leaves no further token.
        MStringTokenizer t = new MStringTokenizer(":a|b:: c :");
        assertEquals("a|b", t.nextToken());
        assertEquals("", t.nextToken());
        assertEquals("c", t.trimNextToken());
        assertFalse(t.hasMoreTokens());
        assertNull(t.trimNextToken());
        assertEquals("d", t.trimNextToken("d"));

        // The separator is '|', which gives the tokens "7", "" and "x": 7 parses, the empty token
        // gives the default 1, and "x" throws.
        final MStringTokenizer n = new MStringTokenizer("|7||x");
        assertEquals(7, n.nextIntDefault(1));
        assertEquals(1, n.nextIntDefault(1));
        assertThrows(NumberFormatException.class, new Executable() {
            public void execute() {
                n.nextIntDefault(1);
            }
        });
        // The failing "x" was still consumed: the next call is past the end and returns the
        // default instead of throwing again.
        assertEquals(1, n.nextIntDefault(1));
    }

    @Test
    void backRereadsTheTypeLetterAndKeepsTheEnd() {
        MStringTokenizer t = new MStringTokenizer(":0:M:0");
        assertEquals("0", t.trimNextToken());
        assertEquals("M", t.trimNextToken());
        // One back() makes "M" the next token again.
        t.back();
        assertEquals("M", t.trimNextToken());
        assertEquals("0", t.trimNextToken());
        assertNull(t.trimNextToken());
        // After a read past the end has returned null, back() does not restore the last "0".
        t.back();
        assertFalse(t.hasMoreTokens());
        assertEquals("e", t.trimNextToken("e"));
    }

    @Test
    void defaultLayoutGivesOneCentredFilledCanvas() throws Exception {
        final ViewPanel[] p = new ViewPanel[1];
        // The panel is built on the event thread, and the array carries it out to the test thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                p[0] = new ViewPanel(null, new HashMap(), new GridBagView(null, new MDocStorage(1)));
            }
        });
        GridBagConstraints c = null;
        int canvases = 0;
        // Counts the ViewCanvas children and keeps the GridBagLayout constraints of the one found.
        for (Component comp : p[0].getComponents()) {
            if (comp instanceof ViewCanvas) {
                ++canvases;
                c = ((GridBagLayout) p[0].getLayout()).getConstraints(comp);
            }
        }
        assertEquals(1, canvases);
        assertEquals(GridBagConstraints.CENTER, c.anchor);
        assertEquals(GridBagConstraints.BOTH, c.fill);
        assertEquals(1.0, c.weightx);
        assertEquals(1.0, c.weighty);
    }
}
