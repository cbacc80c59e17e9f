/*
 * Turns a framework WebSettings into an androidx WebSettingsAdapter by asking the provider's
 * converter for its boundary object.
 */
package app.webkit;

import android.webkit.WebSettings;

import androidx.webkit.internal.WebSettingsAdapter;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public class SettingsConverter {
    private final WebkitToCompatConverterBoundaryInterface converter;

    public SettingsConverter(WebkitToCompatConverterBoundaryInterface converter) {
        this.converter = converter;
    }

    public WebSettingsAdapter convertSettings(WebSettings settings) {
        // The converter returns an invocation handler; the helper casts it into a
        // WebSettingsBoundaryInterface proxy, which the adapter then wraps.
        WebSettingsBoundaryInterface sbi = (WebSettingsBoundaryInterface) BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebSettingsBoundaryInterface.class,
            converter.convertSettings(settings));
        return new WebSettingsAdapter(sbi);
    }
}
