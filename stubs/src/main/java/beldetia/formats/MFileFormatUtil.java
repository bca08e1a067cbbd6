// Stand-in for the outside chemistry library's format conversions: SMILES through CDK.
package beldetia.formats;

import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Format conversions of molecules.
 */
public class MFileFormatUtil {
    /** {SMILES} of the molecule, from the CDK structure it was read as. */
    public static String[] convertToSmilesFormat(Molecule mol) throws CDKException {
        return new String[] {new SmilesGenerator(SmiFlavor.Default).create(mol.getContainer())};
    }
}
