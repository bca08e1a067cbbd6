package beldetia.marvin.view;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The records of the grid: a document each, with its label and text slots, painter, centre,
 * selected atoms and the atom and bond set numbers waiting for it to be loaded. Either all in
 * memory, or read lazily from an importer; of a non-rewindable input only the last
 * cacheCapacity records stay. Callers synchronize on the storage. The fieldKey arguments are
 * always null here and are ignored.
 */
public class MDocStorage {

    /**
     * Told about the records read from the input and about changes of the size.
     */
    public interface Listener {

        /**
         * A record was read from the input.
         * @param storage this storage
         * @param doc the record
         * @param index its index
         */
        void docProduced(MDocStorage storage, MDocument doc, int index);

        /**
         * The number of records changed.
         * @param storage this storage
         * @param oldSize the old size
         * @param newSize the new size
         */
        void storageSizeChanged(MDocStorage storage, int oldSize, int newSize);
    }

    /**
     * The record is past the end of the input, or a non-rewindable input has dropped it.
     */
    public static class RecordUnavailableException extends Exception {
        public RecordUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * The monitor of the operation was cancelled.
     */
    public static class CancellationException extends Exception {
        private final MProgressMonitor monitor;

        public CancellationException(MProgressMonitor monitor) {
            super("Operation cancelled");
            this.monitor = monitor;
        }

        /** Ends the cancelled operation: its monitor is done. */
        public void finishCancel() {
            // The monitor's done() is called by whoever catches the exception.
            monitor.done();
        }
    }

    // the data of one slot of the table
    private static class Record {
        MDocument doc;
        HashMap labels = new HashMap();
        HashMap texts = new HashMap();
        HashSet enabledTexts = new HashSet();
        MolPainter painter;
        DPoint3 center;
        int[] selectedAtoms;
        // set numbers for the record not loaded yet: {0, atom, -, seq}, {1, atom1, atom2, seq}
        // or {2, -, -, seq} for all bonds
        Vector setSeqs;
    }

    // Record (or null) by index; may be longer than size when slots past it got data
    private final Vector records = new Vector();
    private final Vector listeners = new Vector();
    private final MolImporter importer;
    private final int cacheCapacity;
    private int size;
    /**
     * With an importer this stays false until read() returns null; until then size starts at 0 and
     * getSize estimates.
     */
    private boolean sizeFinal;
    // records read from the importer
    private int read;

    /**
     * A storage of size empty slots, all in memory.
     * @param size the number of records
     */
    public MDocStorage(int size) {
        importer = null;
        // Nothing is ever dropped; sizeFinal is true, so getSize never touches the null importer.
        cacheCapacity = Integer.MAX_VALUE;
        this.size = size;
        sizeFinal = true;
    }

    /**
     * A storage read lazily from the importer.
     * @param importer the input
     * @param cacheCapacity the number of records kept from a non-rewindable input
     */
    public MDocStorage(MolImporter importer, int cacheCapacity) {
        this.importer = importer;
        this.cacheCapacity = cacheCapacity;
    }

    public void addListener(Listener l) {
        listeners.addElement(l);
    }

    /**
     * @return the number of records the table has now; until the input is read to its end, an
     *         estimate of the whole input: the records read times the length over the bytes read,
     *         or one more than was read when the length is unknown, never less than that
     */
    public int getSize() {
        if (sizeFinal) {
            return size;
        }
        long length = importer.getLength();
        long bytes = importer.getBytesRead();
        // Computed in long so read * length cannot overflow. For example, 50 records in 10000 of
        // 200000 bytes estimate 1000.
        long estimate = length > 0 && bytes > 0 ? read * length / bytes : 0;
        // Never below size or read+1, so the table always has one slot beyond what was read, ready
        // to load.
        return (int) Math.max(size, Math.max(estimate, read + 1));
    }

    /**
     * Extends or shrinks the table; slots past what was read are read when asked for.
     * @param n the new size
     */
    public void setSize(int n) {
        // The old size is taken before the change; while not final, the new size may still be the
        // estimate.
        int old = getSize();
        size = n;
        // Shrinking drops the records past n; growing leaves the new slots empty until they are
        // read or stored.
        if (records.size() > n) {
            records.setSize(n);
        }
        fireSizeChanged(old, getSize());
    }

    /** @return true when the input has been read to its end */
    public boolean isSizeFinal() {
        return sizeFinal;
    }

    /** @return true when every record can be reached again */
    public boolean isRewindable() {
        return importer == null || importer.isRewindable();
    }

    public int getCacheCapacity() {
        return cacheCapacity;
    }

    /** @return the number of records read from the input so far */
    public int getDocSourcePosition() {
        return read;
    }

    /**
     * Gets a record, reading the input up to it if needed.
     * @param i the record index
     * @param monitor progress and cancellation, or null; done() when this ends
     * @return the document, null for a slot without one
     * @throws RecordUnavailableException past the end, or dropped by a non-rewindable input
     * @throws CancellationException when the monitor was cancelled
     * @throws IOException on input errors
     */
    public MDocument getMainDoc(int i, MProgressMonitor monitor)
            throws RecordUnavailableException, CancellationException, IOException {
        try {
            // Reads through index i inclusive, or to the end of the input, whichever comes first.
            while (!sizeFinal && read <= i) {
                readRecord(monitor);
            }
        } finally {
            // done() runs on every exit, including cancellation and input errors.
            if (monitor != null) {
                monitor.done();
            }
        }
        // Checked after reading, because size grows while reading.
        if (i < 0 || i >= size) {
            throw new RecordUnavailableException("No record " + i + " in a table of " + size);
        }
        // A non-rewindable input keeps the last cacheCapacity records. With 120 read and a
        // capacity of 100, records 0..19 are gone.
        if (!isRewindable() && i < read - cacheCapacity) {
            throw new RecordUnavailableException("Record " + i + " is no longer in the cache");
        }
        Record r = record(i, false);
        return r != null ? r.doc : null;
    }

    /**
     * Stores a document; the table grows to hold it.
     * @param doc the document
     * @param i the record index
     */
    public void storeMainDoc(MDocument doc, int i) {
        int old = getSize();
        // The table grows to hold it: storing at 9 in a table of 5 gives 10.
        record(i, true).doc = doc;
        size = Math.max(size, i + 1);
        fireSizeChanged(old, getSize());
    }

    /**
     * @param f a fraction of the input
     * @return true when the input has been read past f of its length; with an unknown length,
     *         when f is below 1 (the table then reaches one record past what was read)
     */
    public boolean isFractionQuicklyAvailable(double f) {
        if (sizeFinal) {
            return true;
        }
        long length = importer.getLength();
        // With an unknown length, any f below 1 counts as available, because the table always
        // shows read+1.
        return length > 0 ? importer.getBytesRead() >= f * length : f < 1;
    }

    /**
     * Reads until fraction f of the input is read (f &gt;= 1: to the end), then to the end of
     * the row of records.
     * @param f the fraction of the input
     * @param columnCount records in a row
     * @param monitor progress and cancellation; done() when this ends
     * @return the records then available, -1 when cancelled
     * @throws IOException on input errors
     */
    public int countRecordsInFraction(double f, int columnCount, MProgressMonitor monitor)
            throws IOException {
        try {
            // f >= 1 reads to the end, whatever the length.
            while (!sizeFinal && (f >= 1 || !isFractionQuicklyAvailable(f))) {
                readRecord(monitor);
            }
            // columnCount must be positive. Finishes the row: with 23 read and 5 columns, reading
            // stops at 25 or at the end.
            while (!sizeFinal && read % columnCount != 0) {
                readRecord(monitor);
            }
        } catch (CancellationException e) {
            e.finishCancel();
            return -1;
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
        // Without an importer every slot counts as available.
        return importer != null ? read : size;
    }

    /**
     * Reads the rest of the input; an input error ends it (printed).
     * @param monitor progress and cancellation, or null; done() when this ends
     */
    public void fillAllCache(MProgressMonitor monitor) {
        try {
            while (!sizeFinal) {
                readRecord(monitor);
            }
        } catch (CancellationException e) {
            // stopping is all a cancel asks for here
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    public String getL(int i, int slot) {
        Record r = record(i, false);
        return r != null ? (String) r.labels.get(Integer.valueOf(slot)) : null;
    }

    public void setL(int i, int slot, String text) {
        record(i, true).labels.put(Integer.valueOf(slot), text);
    }

    public String getT(int i, int slot) {
        Record r = record(i, false);
        return r != null ? (String) r.texts.get(Integer.valueOf(slot)) : null;
    }

    public void setT(int i, int slot, String text) {
        record(i, true).texts.put(Integer.valueOf(slot), text);
    }

    public boolean isEnabledT(int i, int slot) {
        Record r = record(i, false);
        return r != null && r.enabledTexts.contains(Integer.valueOf(slot));
    }

    public void setEnabledT(int i, int slot, boolean enabled) {
        Record r = record(i, true);
        if (enabled) {
            r.enabledTexts.add(Integer.valueOf(slot));
        } else {
            r.enabledTexts.remove(Integer.valueOf(slot));
        }
    }

    public MolPainter getMolPainter(int i, String fieldKey) {
        Record r = record(i, false);
        return r != null ? r.painter : null;
    }

    public void setMolPainter(int i, String fieldKey, MolPainter painter) {
        record(i, true).painter = painter;
    }

    public DPoint3 getMolCenter(int i, String fieldKey) {
        Record r = record(i, false);
        return r != null ? r.center : null;
    }

    public void setMolCenter(int i, String fieldKey, DPoint3 center) {
        record(i, true).center = center;
    }

    public int[] getSelectedAtoms(int i, String fieldKey) {
        Record r = record(i, false);
        return r != null ? r.selectedAtoms : null;
    }

    public void setSelectedAtoms(int i, String fieldKey, int[] atoms) {
        record(i, true).selectedAtoms = atoms;
    }

    public void setAtomSetSeq(int i, String fieldKey, int atom, int seq) {
        addSetSeq(i, new int[] {0, atom, 0, seq});
    }

    public void setBondSetSeq(int i, String fieldKey, int atom1, int atom2, int seq) {
        addSetSeq(i, new int[] {1, atom1, atom2, seq});
    }

    public void setBondSetSeqAll(int i, String fieldKey, int seq) {
        addSetSeq(i, new int[] {2, 0, 0, seq});
    }

    /**
     * Applies the set numbers kept for the record to its loaded molecules, then forgets them.
     * @param mols the molecules of the record
     * @param i the record index
     * @param fieldKey ignored
     */
    public void doSetSetSeqs(Molecule[] mols, int i, String fieldKey) {
        Record r = record(i, false);
        if (r == null || r.setSeqs == null) {
            return;
        }
        // Applied in the order they were set, so a later number for the same atom or bond wins.
        // Each entry is applied to every molecule of the record.
        for (int k = 0; k < r.setSeqs.size(); ++k) {
            int[] s = (int[]) r.setSeqs.elementAt(k);
            for (int j = 0; j < mols.length; ++j) {
                Molecule mol = mols[j];
                if (s[0] == 0) {
                    mol.getAtom(s[1]).setSetSeq(s[3]);
                } else if (s[0] == 1) {
                    // s[1] and s[2] index the table returned by getBtab, and the value found is
                    // used as the bond index.
                    mol.getBond(mol.getBtab()[s[1]][s[2]]).setSetSeq(s[3]);
                } else {
                    for (int b = 0; b < mol.getBondCount(); ++b) {
                        mol.getBond(b).setSetSeq(s[3]);
                    }
                }
            }
        }
        // Cleared, so the numbers are applied only once.
        r.setSeqs = null;
    }

    private void addSetSeq(int i, int[] s) {
        Record r = record(i, true);
        if (r.setSeqs == null) {
            r.setSeqs = new Vector();
        }
        r.setSeqs.addElement(s);
    }

    private Record record(int i, boolean create) {
        // A read never grows the vector, so asking for unknown slots costs nothing.
        if (i >= records.size()) {
            if (!create) {
                return null;
            }
            // Grows with null slots up to i.
            records.setSize(i + 1);
        }
        Record r = (Record) records.elementAt(i);
        if (r == null && create) {
            r = new Record();
            records.setElementAt(r, i);
        }
        return r;
    }

    // Reads the next record of the input; at the end of the input the size becomes final.
    private void readRecord(MProgressMonitor monitor) throws IOException, CancellationException {
        // Checked before each record, so cancelling stops the reading at the next record.
        if (monitor != null && monitor.isCancelled()) {
            throw new CancellationException(monitor);
        }
        // Taken before read(), because getSize's estimate moves with the bytes read.
        int old = getSize();
        Molecule mol = importer.read();
        if (mol == null) {
            // the estimate gives way to the records read
            sizeFinal = true;
            // From now on sizeFinal is true, so getSize stops estimating and never calls the
            // closed importer.
            importer.close();
            fireSizeChanged(old, getSize());
            return;
        }
        int index = read++;
        // Drops the record that falls out of the window: with a capacity of 100, reading index 100
        // drops 0. The bound check covers a table shrunk by setSize.
        if (!importer.isRewindable() && index >= cacheCapacity && index - cacheCapacity < records.size()) {
            records.setElementAt(null, index - cacheCapacity);
        }
        MDocument doc = new MDocument(mol);
        record(index, true).doc = doc;
        size = Math.max(size, read);
        fireSizeChanged(old, getSize());
        // Listeners are told after the record is stored, so they can already find it by index.
        for (int k = 0; k < listeners.size(); ++k) {
            ((Listener) listeners.elementAt(k)).docProduced(this, doc, index);
        }
        if (monitor != null) {
            // 0 for an input of unknown length: the dialog still comes, with Cancel
            long length = importer.getLength();
            monitor.setProgress(length > 0 ? (double) importer.getBytesRead() / length : 0);
        }
    }

    private void fireSizeChanged(int oldSize, int newSize) {
        // No event when the size, or its estimate, did not move.
        if (oldSize == newSize) {
            return;
        }
        for (int k = 0; k < listeners.size(); ++k) {
            ((Listener) listeners.elementAt(k)).storageSizeChanged(this, oldSize, newSize);
        }
    }
}
