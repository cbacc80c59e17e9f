/*
 * Adapts a WebView provider factory boundary object to the ProviderFactory interface, passing
 * feature queries straight through.
 */
package app.webkit;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public class ProviderFactoryAdapter implements ProviderFactory {

    WebViewProviderFactoryBoundaryInterface boundary;

    public ProviderFactoryAdapter(WebViewProviderFactoryBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override public String[] getSupportedFeatures() {
        return boundary.getSupportedFeatures();
    }

    @Override public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        // The boundary hands back the converter as an invocation handler from the provider's side;
        // the reflection helper wraps it so it can be called through the boundary interface type.
        return (WebkitToCompatConverterBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebkitToCompatConverterBoundaryInterface.class,
            boundary.getWebkitToCompatConverter());
    }
}
