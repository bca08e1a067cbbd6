package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.marvin.view.swing.modules.GridBagCellFiller;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.Molecule;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Tests the cells ViewApp fills from an SD file, as its command line asks. */
class ViewAppTest {

    /** Builds the panel as main() does, then waits until the visible cells are filled. */
    private static ViewPanel open(String[] args) throws Exception {
        // Arguments are "name=value" settings or options, with the SD file given last.
        ViewPanel panel = ViewApp.createPanel(args);
        sync(panel);
        return panel;
    }

    // waits for the scroll tasks and the events they posted
    private static void sync(ViewPanel panel) throws Exception {
        ((GridBagView) panel.getViewHandler()).waitForUpdate();
        // An empty task run with invokeAndWait returns only after every event posted before it has
        // run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    void cellsShowLabelNameSmilesAndFields() throws Exception {
        final ViewPanel panel = open(new String[] {"molNameShown=true", "genNameShown=true",
            "SMILESShown=true", "fieldsShown=true", "selectedFields=FORMULA,BP",
            "examples/molecules.sdf"});
        // Labels hold record numbers counted from 1.
        assertEquals("1", panel.getL(0));
        assertEquals("2", panel.getL(1));
        // four texts per cell: name, generated name (refused by the licence check), SMILES, fields
        assertEquals("Ethanol", panel.getT(0));
        assertEquals("", panel.getT(1));
        assertEquals("CCO", panel.getT(2));
        // Selected fields come in the order asked, each as "NAME: value", one per line.
        assertEquals("FORMULA: C2H6O\nBP: 78.4", panel.getT(3));
        assertEquals("Benzene", panel.getT(4));
        // fields shown but none selected: no text slot for them, and a refill leaves the next cell's name
        ViewPanel names = open(new String[] {"molNameShown=true", "fieldsShown=true", "examples/molecules.sdf"});
        GridBagView view = (GridBagView) names.getViewHandler();
        ((GridBagCellFiller) view.getCellFiller()).fillCellInViewApp(0,
                view.getStorage().getMainDoc(0, null), "1", view.getCellCount());
        assertEquals("Benzene", names.getT(1));
        assertThrows(IOException.class, new Executable() {
            public void execute() throws Throwable {
                // A file that cannot be read fails when the panel is built.
                ViewApp.createPanel(new String[] {"examples/missing.sdf"});
            }
        });
    }

    @Test
    void atomsColouredByField() throws Exception {
        // -t names the SD field whose value colours the atoms, and -p names the colour profile.
        GridBagView view = (GridBagView) open(new String[] {"-t", "ATOM_CLASS", "-p",
            "examples/classes.profile", "examples/molecules.sdf"}).getViewHandler();
        Molecule benzene = view.getStorage().getMainDoc(1, null).getPrimaryMolecule();
        for (int i = 0; i < benzene.getNodeCount(); i++) {
            assertEquals(Color.blue, benzene.getAtom(i).getColor());
        }
        // ";;polar": no "empty" in the profile, "polar" not in it
        Molecule ethanol = view.getStorage().getMainDoc(0, null).getPrimaryMolecule();
        assertNull(ethanol.getAtom(0).getColor());
        assertNull(ethanol.getAtom(1).getColor());
        assertEquals(new Color(0x808000), ethanol.getAtom(2).getColor());
    }

    @Test
    void aLazilyReadFileScrollsPastTheRecordsFirstShown(@TempDir Path dir) throws Exception {
        File file = dir.resolve("four.sdf").toFile();
        OutputStream out = new FileOutputStream(file);
        // Four copies of the example file give 32 records. The file is read lazily, so only the
        // first pages are read at the start.
        for (int i = 0; i < 4; i++) {
            out.write(Files.readAllBytes(Paths.get("examples/molecules.sdf")));
        }
        out.close();
        final ViewPanel panel = open(new String[] {file.getPath()});
        GridBagView view = (GridBagView) panel.getViewHandler();
        // Twelve pages is more than the file holds. Each step syncs twice because one scroll may
        // queue another.
        for (int i = 0; i < 12; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    panel.getViewHandler().keyPressed(KeyEvent.VK_PAGE_DOWN);
                }
            });
            sync(panel);
            sync(panel);
        }
        // 32 records in 3 columns: the last page starts on row 8, with no empty row past the end
        assertEquals(24, view.getTopLeft());
        assertEquals("32", panel.getL(31));
        assertEquals("Ibuprofen", view.getCanvas(31).getDocument().getPrimaryMolecule().getName());
        // Reaching the end must have read all 32 records.
        assertEquals(32, view.getStorage().getSize());
    }
}
