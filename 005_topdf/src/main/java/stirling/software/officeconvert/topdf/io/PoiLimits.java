/*
 * Raises POI's process-wide zip entry-count ceiling when a package needs more parts, and never
 * lowers it.
 */
package stirling.software.officeconvert.topdf.io;

import org.apache.poi.openxml4j.util.ZipSecureFile;

/** Adjusts POI's zip entry limits to fit the documents being read. */
final class PoiLimits {

    private PoiLimits() {}

    /** Raises POI's maximum zip entry count so a package with this many parts can be opened. */
    static void allow(int parts) {
        // The unlocked check skips the lock when the limit already suffices; the recheck under the
        // lock stops a concurrent caller from lowering a value another thread just raised.
        if (parts <= ZipSecureFile.getMaxFileCount()) {
            return;
        }
        synchronized (PoiLimits.class) {
            if (parts > ZipSecureFile.getMaxFileCount()) {
                ZipSecureFile.setMaxFileCount(parts);
            }
        }
    }
}
