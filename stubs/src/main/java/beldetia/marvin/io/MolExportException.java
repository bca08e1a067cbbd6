// Stand-in for the outside chemistry library's export failure.
package beldetia.marvin.io;

/**
 * A molecule could not be exported to a format.
 */
public class MolExportException extends Exception {
    public MolExportException(String message) {
        super(message);
    }
}
