// Stand-in for the outside chemistry library's licence check. There is no licence server.
package beldetia.license;

/**
 * Licence check of optional features: none is licensed.
 */
public class LicenseHandler {
    /** Always false: nothing may pass. */
    public static boolean isLicensed(String feature) {
        return false;
    }
}
