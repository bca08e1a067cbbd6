/*
 * Writes a profile text to a temporary file, loads it into SDFColoring, and selects an SD field
 * name. The test then builds a CDK molecule with one carbon per ';'-separated entry of the value,
 * stores the value under property "F", runs perform on the wrapping MDocument, and reads back the
 * atom colours. The tests cover trimmed entries, combinations matched only as written, the "empty"
 * and "other" fallbacks, a missing or absent field, and colours that readProfile refuses.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/** Tests the rules of the SD-field colouring of atoms and its profile. */
class SDFColoringTest {

    /**
     * JUnit gives each test its own temporary directory, so the p.profile written by one test does
     * not leak into another.
     */
    @TempDir
    Path dir;

    /**
     * readProfile reports a bad profile as IOException, which unknownColourIsRefused expects from
     * this helper.
     */
    private SDFColoring coloring(String profile, String field) throws IOException {
        File f = Files.writeString(dir.resolve("p.profile"), profile).toFile();
        SDFColoring c = new SDFColoring();
        c.readProfile(f);
        c.setField(field);
        return c;
    }

    /** Colours a molecule of as many atoms as the value has entries; returns its atoms' colours. */
    private static Color[] colour(SDFColoring c, String value) {
        IAtomContainer ac = SilentChemObjectBuilder.getInstance().newAtomContainer();
        // The limit -1 keeps empty entries, including trailing ones: ";x" gives two entries, ""
        // and "x", so the atom count matches every entry.
        String[] entries = value.split(";", -1);
        for (int i = 0; i < entries.length; i++) {
            ac.addAtom(new Atom("C"));
        }
        // The value is stored under "F", so only a coloring set to field "F" finds it.
        ac.setProperty("F", value);
        Molecule mol = new Molecule(ac);
        c.perform(new MDocument(mol));
        Color[] colors = new Color[entries.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = mol.getAtom(i).getColor();
        }
        return colors;
    }

    @Test
    void entriesTakeTheirColours() throws IOException {
        SDFColoring c = coloring("# classes\na = red\nd = #00FF00\na/d = Navy\nother = olive\n",
                "F");
        // "a" is red; " a/d " is trimmed to "a/d" (Navy); "d/a" is not listed, so it takes "other"
        // (olive); the empty entry gets nothing; "d" is #00FF00 (green); "x" takes "other".
        Color[] got = colour(c, "a; a/d ;d/a;;d;x");
        assertEquals(Color.red, got[0]);
        assertEquals(new Color(0x000080), got[1]);
        assertEquals(new Color(0x808000), got[2]); // combinations are matched as written
        assertNull(got[3]); // no "empty" in the profile
        assertEquals(Color.green, got[4]);
        assertEquals(new Color(0x808000), got[5]);

        // Here "empty" colours the empty entry, but "x" has no "other" to fall back on.
        got = colour(coloring("empty = white\n", "F"), ";x");
        assertEquals(Color.white, got[0]);
        assertNull(got[1]); // no "other" in the profile

        // With no field set, or with field "G" absent from the molecule, no atom is coloured.
        assertNull(colour(coloring("a = red\n", null), "a")[0]);
        assertNull(colour(coloring("a = red\n", "G"), "a")[0]);
    }

    @Test
    void unknownColourIsRefused() {
        // One unknown colour name and one hex value with non-hex digits; each must make loading
        // the profile fail.
        String[] bad = {"a = reddish\n", "a = #00GG00\n"};
        for (int i = 0; i < bad.length; i++) {
            final String profile = bad[i];
            assertThrows(IOException.class, new Executable() {
                public void execute() throws Throwable {
                    coloring(profile, "F");
                }
            });
        }
    }
}
