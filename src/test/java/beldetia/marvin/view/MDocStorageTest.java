/*
 * Reads the eight-record example SD file through MolImporter with a cache capacity of 3, once from
 * a File and once from an in-memory stream. It checks that records are read only up to the index
 * asked for, with listener events, and that label, text and set-sequence values stored for unread
 * records survive their later reading. It also checks that the size becomes final once a read
 * passes the last record, and covers counting, filling and cancelling through a monitor that
 * always reports cancellation. A non-rewindable stream keeps only the records near its read
 * position.
 */
package beldetia.marvin.view;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** MDocStorage reads lazily, keeps slots of unread records and caches the last records of a stream. */
class MDocStorageTest {

    private static final File SDF = new File("examples/molecules.sdf");

    private static MDocStorage fileStorage() throws Exception {
        return new MDocStorage(new MolImporter(SDF), 3);
    }

    /**
     * Reads record i with no progress monitor and returns its primary molecule's name.
     */
    private static String name(MDocStorage s, int i) throws Exception {
        return s.getMainDoc(i, null).getPrimaryMolecule().getName();
    }

    private static void assertUnavailable(final MDocStorage s, final int i) {
        assertThrows(MDocStorage.RecordUnavailableException.class, new Executable() {
            public void execute() throws Throwable {
                s.getMainDoc(i, null);
            }
        });
    }

    /**
     * A monitor that reports cancellation on every check; done[0] counts its done() calls, so a
     * test can see that cancelled work still finished the monitor.
     */
    private static MProgressMonitor cancelled(final int[] done) {
        return new MProgressMonitor() {
            public void setProgress(double f) {
            }
            public boolean isCancelled() {
                return true;
            }
            public void done() {
                ++done[0];
            }
        };
    }

    @Test
    void fileIsReadWhenAskedAndKeepsSlots() throws Exception {
        final MDocStorage s = fileStorage();
        final Vector events = new Vector();
        s.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage st, MDocument doc, int index) {
                events.add("doc" + index);
            }
            public void storageSizeChanged(MDocStorage st, int oldSize, int newSize) {
                events.add(oldSize + ">" + newSize);
            }
        });
        // Values stored for records 5 and 6 before either has been read.
        s.setL(5, 0, "label");
        s.setT(5, 1, "text");
        s.setEnabledT(5, 1, true);
        // Record 6 gets set sequence 2 for atom 1 and set sequence 3 for the bond between atoms 0
        // and 1, as the Glycine assertions below check.
        s.setAtomSetSeq(6, null, 1, 2);
        s.setBondSetSeq(6, null, 0, 1, 3);
        assertEquals(0, s.getDocSourcePosition());
        // Asking for record 1 reads records 0 and 1, moving the position from 0 to 2.
        assertEquals("Benzene", name(s, 1));
        assertEquals(2, s.getDocSourcePosition());
        // the small file is read whole into the parser's buffer: one record more than was read
        assertEquals(3, s.getSize());
        assertEquals("[1>2, doc0, 2>3, doc1]", events.toString());
        assertFalse(s.isSizeFinal());

        // Reading ahead to record 6 must keep the values stored earlier for records 5 and 6.
        assertEquals("Glycine", name(s, 6));
        assertEquals("label", s.getL(5, 0));
        assertEquals("text", s.getT(5, 1));
        assertTrue(s.isEnabledT(5, 1));
        Molecule gly = s.getMainDoc(6, null).getPrimaryMolecule();
        s.doSetSetSeqs(new Molecule[] {gly}, 6, null);
        assertEquals(2, gly.getAtom(1).getSetSeq());
        // getBtab()[i][j] is used as the index of the bond between atoms i and j; the bond between
        // atoms 1 and 2 got no value and stays 0.
        assertEquals(3, gly.getBond(gly.getBtab()[0][1]).getSetSeq());
        assertEquals(0, gly.getBond(gly.getBtab()[1][2]).getSetSeq());
        // Record 0 can still be read from the file after record 6.
        assertEquals("Ethanol", name(s, 0));

        // Index 8 lies past the last record (0 to 7): the read fails, the size becomes final at 8,
        // and the last event shrinks the size from 9.
        assertUnavailable(s, 8);
        assertTrue(s.isSizeFinal());
        assertEquals(8, s.getSize());
        assertEquals("9>8", events.lastElement());
    }

    @Test
    void countingFillingAndCancelling() throws Exception {
        final int[] done = new int[1];
        MDocStorage s = fileStorage();
        // Counting under a cancelled monitor returns -1 but still calls done(); without a monitor,
        // the count is 8 and the size becomes final.
        assertEquals(-1, s.countRecordsInFraction(1.0, 3, cancelled(done)));
        assertTrue(done[0] > 0);
        assertEquals(8, s.countRecordsInFraction(1.0, 3, null));
        assertTrue(s.isSizeFinal());

        final MDocStorage t = fileStorage();
        assertThrows(MDocStorage.CancellationException.class, new Executable() {
            public void execute() throws Throwable {
                t.getMainDoc(0, cancelled(done));
            }
        });
        // A cancelled read leaves the storage usable: later reads and a full fill still reach all
        // 8 records.
        name(t, 1);
        t.fillAllCache(null);
        assertEquals(8, t.getDocSourcePosition());
        assertTrue(t.isSizeFinal());
    }

    @Test
    void streamKeepsOnlyTheLastRecords() throws Exception {
        MDocStorage s = new MDocStorage(new MolImporter(
                new ByteArrayInputStream(Files.readAllBytes(SDF.toPath()))), 3);
        assertFalse(s.isRewindable());
        s.fillAllCache(null);
        assertEquals(8, s.getDocSourcePosition());
        // The capacity is the constructor argument 3.
        assertEquals(3, s.getCacheCapacity());
        // GridBagView.canReachRecord: record i is reachable when position - i <= capacity
        assertEquals("Citric acid", name(s, 5));
        assertUnavailable(s, 4);
        assertUnavailable(s, 0);
    }
}
