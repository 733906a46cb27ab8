/*
 * Supplies the supported feature names and the converter from webkit objects to their compat
 * counterparts.
 */
package app.download;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public interface WebkitConverterProvider {
    String[] getSupportedFeatureNames();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}
