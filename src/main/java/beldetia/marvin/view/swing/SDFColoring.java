package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Colours the atoms of a molecule by an SD field that holds one entry per atom, separated by
 * ";", the symbols of an entry separated by "/" (";;a;b/c;"). A profile of "symbol = colour"
 * lines gives the colours: combinations such as "a/d" too, "empty" for atoms without symbol,
 * "other" for entries not listed; a colour is one of the 16 HTML names or #RRGGBB.
 */
public class SDFColoring {

    /**
     * NAMES[i] goes with RGB[i]: both arrays keep the same length and order.
     */
    private static final String[] NAMES = { "black", "silver", "gray", "white", "maroon", "red",
        "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" };
    private static final int[] RGB = { 0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000,
        0x800080, 0xff00ff, 0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080,
        0x00ffff };

    private String field;
    private HashMap colors = new HashMap(); // entry -> Color

    /**
     * Sets the SD field read by {@link #perform}; null colours nothing.
     *
     * @param field the field name
     */
    public void setField(String field) {
        this.field = field;
    }

    /**
     * Reads a profile; lines without "=" are skipped.
     *
     * @param file the profile
     * @throws IOException when it cannot be read or names an unknown colour
     */
    public void readProfile(File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                Color c = parseColor(line.substring(eq + 1).trim());
                if (c == null) {
                    throw new IOException(file + ": unknown colour in \"" + line + "\"");
                }
                // A later line with the same entry replaces the earlier colour; reading a profile
                // adds to the colours already read and never clears them.
                colors.put(line.substring(0, eq).trim(), c);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Colours the atoms of the document's molecule by the field.
     *
     * @param doc the document
     */
    public void perform(MDocument doc) {
        Molecule mol = doc.getMainMoleculeGraph();
        // Without a field, or for a record without it, the atom colours are left as they are.
        String value = field != null ? mol.getProperty(field) : null;
        if (value == null) {
            return;
        }
        // The limit -1 keeps trailing empty entries: "a;;" gives three entries, not one, so the
        // last two atoms look up "empty".
        String[] entries = value.split(";", -1);
        // Entries beyond the atom count are ignored; atoms beyond the last entry keep their
        // colour.
        for (int i = 0; i < entries.length && i < mol.getNodeCount(); i++) {
            String entry = entries[i].trim();
            // An entry is matched only as a whole string, so "a/d" needs its own profile line; an
            // empty entry with no "empty" line sets a null colour.
            Color c = (Color) colors.get(entry.length() == 0 ? "empty" : entry);
            // "other" stands for the combinations not listed, not for atoms without symbol
            mol.getAtom(i).setColor(c != null || entry.length() == 0 ? c : (Color) colors.get("other"));
        }
    }

    /**
     * Parses one of the 16 HTML colour names or #RRGGBB.
     *
     * @param s the colour
     * @return the colour, or null when s is none of them
     */
    static Color parseColor(String s) {
        if (s.length() == 7 && s.charAt(0) == '#') {
            try {
                // Exactly six hex digits after '#'; "#GGGGGG" makes parseInt throw and the result
                // is null.
                return new Color(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (int i = 0; i < NAMES.length; i++) {
            // Names match in any case: "Red" and "RED" both give 0xff0000.
            if (NAMES[i].equalsIgnoreCase(s)) {
                return new Color(RGB[i]);
            }
        }
        return null;
    }
}
