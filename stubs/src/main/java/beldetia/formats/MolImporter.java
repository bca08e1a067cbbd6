// Stand-in for the outside chemistry library's molecule importer: MDL molfiles and SD files,
// parsed by CDK record by record.
package beldetia.formats;

import beldetia.struc.Molecule;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Reads molecules with their SD fields one at a time from a file, a URL or a stream.
 */
public class MolImporter {
    private final Counter in;
    private final IteratingSDFReader reader;
    private final long length;
    private final boolean rewindable;

    public MolImporter(File f) throws IOException {
        this(new FileInputStream(f), f.length(), true);
    }

    public MolImporter(URL url) throws IOException {
        this(url.openConnection());
    }

    /** Standard input or inline text: cannot be read again, length unknown. */
    public MolImporter(InputStream is) {
        this(is, -1, false);
    }

    private MolImporter(URLConnection c) throws IOException {
        this(c.getInputStream(), c.getContentLengthLong(), true);
    }

    private MolImporter(InputStream is, long length, boolean rewindable) {
        in = new Counter(is);
        reader = new IteratingSDFReader(new InputStreamReader(in, StandardCharsets.UTF_8),
                SilentChemObjectBuilder.getInstance());
        this.length = length;
        this.rewindable = rewindable;
    }

    /** The next record, null at the end of the input. */
    public Molecule read() throws IOException {
        return reader.hasNext() ? new Molecule(reader.next()) : null;
    }

    /** Bytes taken from the input so far (the parser reads a little ahead). */
    public long getBytesRead() {
        return in.count;
    }

    /** The input's length in bytes, -1 when unknown. */
    public long getLength() {
        return length;
    }

    /** Whether the input (a file or URL) can be opened and read again. */
    public boolean isRewindable() {
        return rewindable;
    }

    public void close() throws IOException {
        reader.close();
    }

    /** Counts the bytes read through it. */
    private static class Counter extends FilterInputStream {
        volatile long count;

        Counter(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        public long skip(long n) throws IOException {
            long k = super.skip(n);
            count += k;
            return k;
        }
    }
}
