package beldetia.marvin.view.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.MViewFrame;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Tests GridBagView in a ViewPanel shown in a frame, built from parameters as the program builds it. */
public class GridBagViewTest {

    /**
     * This path is relative to the working directory, which must be the project root.
     */
    private static final String SDF = "examples/molecules.sdf";

    /**
     * show() sets this panel; key(), the tests and the windows closed after each test all use it.
     */
    private ViewPanel panel;

    /**
     * Detached record frames, error dialogs and the test frames are all disposed, so no window
     * carries over to the next test.
     */
    @AfterEach
    public void closeWindows() throws Exception {
        edt(new Runnable() {
            public void run() {
                Window[] w = Window.getWindows();
                for (int i = 0; i < w.length; i++) {
                    w[i].dispose();
                }
            }
        });
    }

    @Test
    public void parametersBuildEveryComponentTypeWithItsCellValues() throws Exception {
        // With 2 columns and a header, cells 0 and 1 are header cells and cell 2 is the first grid
        // cell. Label and button indices count the header cells first.
        final GridBagView v = show(map("cols", "2", "rows", "2",
                "layoutH", ":1:2:L:0:0:B:0:1", "paramH", ":L:12b:B:11:Header:_blank",
                "layout", ":4:2:M:0:0:1:2:c:b:1:1:L:1:0:C:1:1:B:2:0:I:2:1:T:3:0:T:3:1",
                "param", ":M:120:90:L:12b:C:11:Check:B:11:Push:_self:I:T:11:8:T:11:0",
                "cell0", "|H0|Hb|%|page.html",
                "cell2", "|" + path("ethanol.mol") + "|Lab|c0|c1|1|-|-|Btn|%|js:x|examples/atom.png"
                        + "|js:x|Atom|plain text|<b>bold</b> html"), new MDocStorage(0));
        edt(new Runnable() {
            public void run() {
                assertEquals("Ethanol", name(v.getCanvas(0)));
                assertEquals("H0", v.getL(0));
                assertEquals("Lab", v.getL(2));
                assertEquals("Hb", v.getVisibleButtonB(0).getText());
                assertFalse(v.getVisibleButtonB(1).isEnabled()); // cell1 not given: hidden
                assertEquals("Btn", v.getVisibleButtonB(2).getText());
                assertTrue(v.getVisibleButtonB(2).isEnabled());
                assertTrue(v.getVisibleButtonC(0).isSelected());
                assertEquals("c1", v.getVisibleButtonC(0).getText());
                // With these parameters the first text component is a plain JTextArea and the
                // second an HTML MEditorPane.
                assertTrue(v.textComponents.elementAt(0) instanceof JTextArea);
                assertEquals("plain text", v.getT(0));
                assertTrue(v.textComponents.elementAt(1) instanceof MEditorPane);
                assertTrue(v.getT(1).contains("<b>bold</b> html"));
                Component image = (Component) v.imageButtons.elementAt(0);
                assertEquals(new Dimension(32, 32), image.getPreferredSize());
                assertEquals(Cursor.HAND_CURSOR, image.getCursor().getType());
            }
        });
        // images in the header cells alone, built after more labels than there are header images
        GridBagView w = show(map("cols", "3", "layoutH", ":1:2:L:0:0:I:0:1", "paramH", ":L:11:I",
                "layout", ":1:1:L:0:0", "param", ":L:11"),
                new MDocStorage(0));
        // One image button is built for each of the 3 header columns, however many labels came
        // before them.
        assertEquals(3, w.imageButtons.size());
    }

    @Test
    public void badParametersAreRefusedNamingThem() {
        // Each message names the parameter and the token that was refused.
        assertRefused(map("layoutH", ":1:1:X:0:0"), "\"layoutH\": \"X\": not one of the known component types");
        assertRefused(map("layout", ":1:1:M:0:0:1:1:q"), "\"layout\": \"q\": not one of the known anchor types");
        assertRefused(map("layout", ":1:1:M:0:0:1:1:c:z"), "\"layout\": \"z\": not one of the known fill types");
        assertRefused(map("layout", ":1:1:C:0:0", "param", ":Cg3:11:t"),
                "\":Cg3:11:t\": \"3\": checkbox group number bigger");
    }

    @Test
    public void scrollingRefillsTheCellsWhileControlsWait() throws Exception {
        final GridBagView v = sdf(new MDocStorage(new MolImporter(new File(SDF)), 0));
        final ViewCanvas first = v.getCanvas(0);
        final boolean[] enabled = new boolean[1];
        edt(new Runnable() {
            public void run() {
                // The bar value counts rows, so moving it by 2 rows of 2 cells puts record 4 at
                // the top. Cells stay disabled until the refill ends.
                GridBagView.getVerticalBarOf(v).setValue(2);
                enabled[0] = first.isEnabled();
            }
        });
        assertFalse(enabled[0]);
        sync(v);
        assertTrue(first.isEnabled());
        // The canvas is reused for the record that now fills its place, and the record scrolled
        // off has no canvas.
        assertSame(first, v.getCanvas(4));
        assertEquals("Caffeine", name(first));
        assertNull(v.getCanvas(0));
    }

    @Test
    public void aStreamRefusesScrollingBackPastItsCache() throws Exception {
        byte[] sdf = Files.readAllBytes(Paths.get(SDF));
        // A stream cannot be read again, so scrolling back before what it holds is refused
        // silently.
        final GridBagView v = sdf(new MDocStorage(new MolImporter(new ByteArrayInputStream(sdf)), 2));
        final JScrollBar bar = GridBagView.getVerticalBarOf(v);
        edt(new Runnable() {
            public void run() {
                bar.setValue(2);
            }
        });
        sync(v);
        edt(new Runnable() {
            public void run() {
                bar.setValue(0);
                // The bar is pushed back at once, still on the EDT.
                assertEquals(2, bar.getValue());
            }
        });
        sync(v);
        assertEquals("Caffeine", name(v.getCanvas(4)));
        assertNull(v.getCanvas(0));
        // The refusal must show no dialog.
        assertFalse(dialogShown());
    }

    @Test
    public void keysMoveTheSelectionReachTheEndAndOpenTheRecord() throws Exception {
        final GridBagView v = sdf(new MDocStorage(new MolImporter(new File(SDF)), 0));
        edt(new Runnable() {
            public void run() {
                panel.setSelectedCellIndex(0);
                // Down moves by one row of 2 cells. Page down moves by the 2 visible rows, 4
                // cells.
                key(KeyEvent.VK_DOWN);
                assertEquals(2, panel.getSelectedCellIndex());
                key(KeyEvent.VK_PAGE_DOWN);
                assertEquals(6, panel.getSelectedCellIndex());
            }
        });
        sync(v);
        assertEquals("Glycine", name(v.getCanvas(6)));
        // Until the file has been read to its end, the record count is not final.
        assertFalse(v.getStorage().isSizeFinal());
        edt(new Runnable() {
            public void run() {
                key(KeyEvent.VK_END);
            }
        });
        sync(v);
        assertTrue(v.getStorage().isSizeFinal());
        // End reads the whole file and selects its last record, the eighth.
        assertEquals(7, panel.getSelectedCellIndex());
        edt(new Runnable() {
            public void run() {
                // Enter opens the selected record in a frame titled with its molecule's name.
                key(KeyEvent.VK_ENTER);
                MViewFrame f = (MViewFrame) v.getFrame(7);
                assertTrue(f.isVisible());
                assertEquals("Ibuprofen", f.getTitle());
            }
        });
    }

    @Test
    public void buttonsCheckboxesAndImagesRunTheirActions() throws Exception {
        final GridBagView v = show(map("layout", ":1:9:B:0:0:C:0:1:C:0:2:C:0:3:I:0:4:L:0:5:L:0:6:L:0:7:L:0:8",
                "param", ":B:11:t:_self:C:11:a:Cg:11:b:Cg0:11:c:I:L:11:L:11:L:11:L:11",
                "cell0", "|Push|%|js:viewer.setL(3, '%C')"
                        + "|a|A|1|js:viewer.setL(0, 'a on')|js:viewer.setL(0, 'a off')"
                        + "|b|B|0|js:viewer.setL(1, 'b on')|js:viewer.setL(1, 'b off')"
                        + "|c|C|1|js:viewer.setL(2, 'c on')|js:viewer.setL(2, 'c off')"
                        + "|examples/atom.png|js:viewer.setL(0, 'image')|Atom"), new MDocStorage(0));
        edt(new Runnable() {
            public void run() {
                // "Cg" starts a checkbox group and "Cg0" joins group 0, so checking b unchecks c
                // and runs c's off script.
                click(v.getVisibleButtonC(1)); // b checked, c of its group unchecked
                assertEquals("b on", v.getL(1));
                assertEquals("c off", v.getL(2));
                assertFalse(v.getVisibleButtonC(2).isSelected());
                click(v.getVisibleButtonB(0));
                assertEquals("3", v.getL(3)); // a and b checked
                click(v.getVisibleButtonC(0));
                assertEquals("a off", v.getL(0));
                click((Component) v.imageButtons.elementAt(0));
                assertEquals("image", v.getL(0));
            }
        });
    }

    @Test
    public void aDetachedCanvasComesBackWhenItsWindowCloses() throws Exception {
        final GridBagView v = sdf(new MDocStorage(new MolImporter(new File(SDF)), 0));
        final ViewCanvas c = v.getCanvas(1);
        edt(new Runnable() {
            public void run() {
                // This detaches the canvas into its own frame. Closing that frame must put the
                // canvas back into the panel and drop the frame.
                c.getWindowAction().actionPerformed(null);
                Window f = v.getFrame(1);
                assertTrue(f.isVisible() && c.isInWin());
                assertSame(f, SwingUtilities.getWindowAncestor(c));
                f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
                assertSame(panel, c.getParent());
                assertFalse(c.isInWin() || f.isDisplayable());
                assertNull(v.getFrame(1));
            }
        });
    }

    @Test
    public void handlerCallsReachVisibleAndScrolledAwayRecords() throws Exception {
        // Eight "cellN" pairs and one molChanged0 pair fill the 18 entries.
        String[] cells = new String[18];
        for (int i = 0; i < 8; i++) {
            cells[2 * i] = "cell" + i;
            // Each record's value gives a label, an unchecked checkbox with no scripts ("-") and a
            // text. The leading empty entry leaves the molecule to the SD file.
            cells[2 * i + 1] = "||L" + i + "|u|c|0|-|-|T" + i;
        }
        cells[16] = "molChanged0";
        cells[17] = "js:viewer.setL(0, 'changed')";
        final GridBagView v = sdf(new MDocStorage(new MolImporter(new File(SDF)), 0), cells);
        final Molecule aspirin = new MolImporter(new File(path("aspirin.mol"))).read();
        final Molecule benzene = v.getStorage().getMainDoc(1, null).getMainMoleculeGraph();
        edt(new Runnable() {
            public void run() {
                panel.setL(1, "l1");
                panel.setT(1, "t1");
                v.setC(1, true);
                assertTrue(v.getVisibleButtonC(1).isSelected());
                click(v.getVisibleButtonC(0)); // kept when scrolled away
                // Record 6 is not shown, since 2 rows of 2 show records 0 to 3. Its values are
                // stored and read back anyway.
                panel.setL(6, "l6");
                panel.setT(6, "t6");
                v.setC(6, true);
                assertEquals("l6", panel.getL(6));
                assertEquals("t6", panel.getT(6));
                assertTrue(v.getC(6));
                // These calls write into the stored molecule itself, which is checked below
                // through the benzene fetched before them.
                v.setAtomSetSeq(1, 2, 3);
                v.setBondSetSeq(1, 1, 0, 4);
                v.setBondSetSeq(1, 1, 2, 5);
                panel.setM(0, aspirin);
                assertSame(aspirin, v.getCanvas(0).getDocument().getMainMoleculeGraph());
            }
        });
        assertEquals(3, benzene.getAtom(2).getSetSeq());
        assertEquals(4, benzene.getBond(0).getSetSeq());
        assertEquals(5, benzene.getBond(1).getSetSeq());
        // The script is polled for up to 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && !"changed".equals(v.getL(0)); i++) {
            Thread.sleep(20); // the molChanged script runs on its own thread
        }
        assertEquals("changed", v.getL(0));
        edt(new Runnable() {
            public void run() {
                // Record 6 sits in row 3, so the bar moves to 2 to show rows 2 and 3. Record 6 is
                // then the third visible checkbox.
                panel.setSelectedCellIndex(6);
            }
        });
        sync(v);
        assertEquals(2, GridBagView.getVerticalBarOf(v).getValue());
        edt(new Runnable() {
            public void run() {
                assertEquals("changed", v.getL(0));
                assertEquals("l6", v.getL(6));
                assertEquals("t6", v.getT(6));
                assertTrue(v.getC(6) && v.getVisibleButtonC(2).isSelected());
                assertEquals("l1", v.getL(1));
                assertEquals("t1", v.getT(1));
                assertTrue(v.getC(1) && v.getC(0));
                key(KeyEvent.VK_END); // reads to the end and selects the last cell, shown already
            }
        });
        sync(v);
        // Checkboxes must be enabled again once the read to the end has finished.
        assertTrue(v.getVisibleButtonC(0).isEnabled() && v.getVisibleButtonC(3).isEnabled());
    }

    @Test
    public void copyPutsTheSelectedHtmlTextOnTheClipboardAsPlainText() throws Exception {
        final GridBagView v = show(map("layout", ":1:2:M:0:0:T:0:1", "param", ":M:50:50:T:11:0",
                "cell0", "||<b>bold</b> text"), new MDocStorage(0));
        edt(new Runnable() {
            public void run() {
                MEditorPane pane = (MEditorPane) v.textComponents.elementAt(0);
                // "old te" spans the end of the bold run, so the copy crosses the markup.
                int at = find(pane, "old te");
                pane.select(at, at + 6);
                pane.copy();
            }
        });
        // Only the text is expected on the clipboard, with no tags. Trimming drops any surrounding
        // whitespace.
        assertEquals("old te", ((String) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor)).trim());
        // a pane holding a plain text document
        edt(new Runnable() {
            public void run() {
                // A new pane holds a plain text document by default.
                MEditorPane pane = new MEditorPane(panel);
                pane.setText("plain text");
                pane.select(0, 5);
                pane.copy();
            }
        });
        assertEquals("plain", ((String) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor)).trim());
    }

    @Test
    public void aLowerButtonBesideHiddenHeaderColumnsRunsItsOwnAction() throws Exception {
        // a header and fewer visible columns than columns: visible and table indices of the
        // header differ
        final GridBagView v = show(map("cols", "3", "visibleCols", "2", "rows", "2",
                "layoutH", ":1:1:B:0:0", "paramH", ":B:11:h:_self",
                "layout", ":1:2:B:0:0:L:0:1", "param", ":B:11:t:_self:L:11",
                "cell2", "|H2|%|js:viewer.setL(0, 'header')",
                "cell3", "|B3|%|js:viewer.setL(0, 'lower')"), new MDocStorage(0));
        edt(new Runnable() {
            public void run() {
                // Two header buttons are visible, so visible index 2 is the lower button of cell
                // 3. Its script must run, not that of header cell 2.
                click(v.getVisibleButtonB(2));
                assertEquals("lower", v.getL(0));
            }
        });
    }

    @Test
    public void withAHeaderRowKeysAndSelectionFindTheRowOfTheRecord() throws Exception {
        final GridBagView v = show(map("cols", "2", "rows", "5", "visibleRows", "3",
                "layoutH", ":1:1:L:0:0", "paramH", ":L:12", "layout", ":1:1:M:0:0", "param", ":M:50:50"),
                new MDocStorage(0));
        final JScrollBar bar = GridBagView.getVerticalBarOf(v);
        // setTopLeft: records 2-5 shown, the bar one row from its top (the header row left out)
        edt(new Runnable() {
            public void run() {
                v.setTopLeft(4);
                assertEquals(1, bar.getValue());
                // Setting the top-left it already has must not move the bar.
                v.setTopLeft(v.getTopLeft());
                assertEquals(1, bar.getValue());
                assertTrue(v.getCanvas(2) != null && v.getCanvas(5) != null);
                bar.setValue(0); // the up arrow
            }
        });
        sync(v);
        // Cell indices include the 2 header cells, so the first record row starts at 2.
        assertEquals(2, v.getTopLeft());
        edt(new Runnable() {
            public void run() {
                panel.setSelectedCellIndex(0);
                key(KeyEvent.VK_DOWN);
                assertEquals(2, panel.getSelectedCellIndex());
                panel.setSelectedCellIndex(6);
            }
        });
        sync(v);
        assertEquals(2, bar.getValue());
        assertTrue(v.getCanvas(6) != null);
    }

    @Test
    public void scrollingPastWhatWasReadCountsToThatPartOfTheFile(@TempDir Path dir) throws Exception {
        // 1000 large records, then 1000 small ones: half of the bytes is about a third of the records
        String[] records = new String(Files.readAllBytes(Paths.get(SDF)), "UTF-8").split("(?<=\\$\\$\\$\\$\n)");
        File big = dir.resolve("big.sdf").toFile();
        Writer out = new FileWriter(big);
        for (int i = 0; i < 2000; i++) {
            // Record 7 is large and record 0 small, giving 1000 of each.
            out.write(records[i < 1000 ? 7 : 0]);
        }
        out.close();
        // the table's size is estimated from the bytes read: the middle of the bar is the middle of the file;
        // the values of buttons, checkboxes and images are kept for the rows known at the start alone
        final GridBagView v = sdf(new MDocStorage(new MolImporter(big), 0), "rows", "0",
                "layout", ":3:2:M:0:0:1:2:c:b:1:1:L:1:0:C:1:1:B:2:0:I:2:1",
                "param", ":M:100:80:L:12:C:11:t:B:11:b:_self:I");
        edt(new Runnable() {
            public void run() {
                JScrollBar bar = GridBagView.getVerticalBarOf(v);
                // The middle of the bar is half the estimated size, which falls among the large
                // records.
                bar.setValue(bar.getMaximum() / 2);
            }
        });
        sync(v);
        int top = v.getTopLeft();
        // A third of 2000 is about 667, which falls within the 550 to 750 band.
        assertTrue(top > 550 && top < 750, "top left " + top);
        assertEquals("Ibuprofen", name(v.getCanvas(top)));
        // Rows past those known at the start keep no values, yet their images must still be
        // enabled.
        assertTrue(((Component) v.imageButtons.elementAt(0)).isEnabled());
    }

    @Test
    public void aScriptErrorShowsInTheErrorDisplayAndTheViewerGoesOn() throws Exception {
        final GridBagView v = show(map("layout", ":1:1:L:0:0", "param", ":L:11"), new MDocStorage(0));
        final boolean[] shown = new boolean[1];
        // This polls for the error dialog for up to 500 × 10 ms = 5 s, then disposes every window,
        // the test frame too, so the script call can return.
        Thread closer = new Thread() {
            public void run() {
                for (int i = 0; i < 500 && !shown[0]; i++) {
                    shown[0] = dialogShown();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                try {
                    closeWindows();
                } catch (Exception e) {
                }
            }
        };
        closer.start();
        // The unterminated call is a script syntax error.
        panel.js("js:viewer.setL(0, ");
        closer.join();
        assertTrue(shown[0]);
        // After the error, scripts must still run.
        panel.js("js:viewer.setL(0, 'ok')");
        assertEquals("ok", v.getL(0));
    }

    // the grid of the SD file: 4 rows of 2 cells, 2 rows visible, a molecule, a label, a checkbox and a text each
    private GridBagView sdf(MDocStorage s, String... more) throws Exception {
        Map p = map("cols", "2", "rows", "4", "visibleRows", "2",
                "layout", ":3:2:M:0:0:1:2:c:b:1:1:L:1:0:C:1:1:T:2:0:1:2",
                "param", ":M:100:80:L:12:C:11:t:T:11:8");
        // Later pairs replace the defaults with the same name.
        p.putAll(map(more));
        return show(p, s);
    }

    // builds and fills the grid as ViewApp does, then shows it in a frame
    private GridBagView show(Map params, MDocStorage storage) throws Exception {
        // The visible cells are filled before the frame is shown, off the EDT, as the program
        // does.
        GridBagView v = new GridBagView(null, storage);
        panel = new ViewPanel(null, params, v);
        panel.updateVisibleCells();
        edt(new Runnable() {
            public void run() {
                JFrame f = new JFrame();
                f.getContentPane().add(panel);
                f.pack();
                f.setVisible(true);
            }
        });
        return v;
    }

    private static void assertRefused(final Map params, String message) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() throws Throwable {
                // No storage is needed, because the parameters are refused when the panel is
                // built.
                new ViewPanel(null, params, new GridBagView(null, null));
            }
        });
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    private void key(int code) {
        // Only KEY_PRESSED is sent, which is all the viewer's key handling needs here.
        panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    private static void click(Component c) {
        // MOUSE_PRESSED and MOUSE_RELEASED are consecutive ids, so this sends a press then a
        // release at (2, 2), inside the component.
        for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++) {
            c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false,
                    MouseEvent.BUTTON1));
        }
    }

    private static int find(MEditorPane pane, String s) {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(s);
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean dialogShown() {
        Window[] w = Window.getWindows();
        for (int i = 0; i < w.length; i++) {
            if (w[i] instanceof JDialog && w[i].isVisible()) {
                return true;
            }
        }
        return false;
    }

    private static String name(ViewCanvas c) {
        return c.getDocument().getMainMoleculeGraph().getName();
    }

    private static String path(String example) {
        return new File("examples", example).getAbsolutePath();
    }

    private static Map map(String... kv) {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // waits for the scroll tasks and the events they posted, twice since a scroll may queue another
    private static void sync(GridBagView v) throws Exception {
        for (int i = 0; i < 2; i++) {
            v.waitForUpdate();
            edt(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private static void edt(Runnable r) throws Exception {
        // Assertion failures thrown on the EDT are rethrown as themselves, so they fail the test
        // directly.
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // Runnable.run declares no checked exceptions, so any other cause is a
            // RuntimeException.
            throw (Exception) e.getCause();
        }
    }
}
