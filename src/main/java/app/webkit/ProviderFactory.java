package app.webkit;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * The provider-factory calls that ProviderFactoryAdapter answers from the boundary object.
 */
public interface ProviderFactory {
    String[] getSupportedFeatures();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}
