package app.webkit;

import android.webkit.WebSettings;

import boundary.BoundaryCaster;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Turns platform WebSettings into WebSettingsAdapter instances through the boundary converter.
 */
public class SettingsConverter {
    private final WebkitToCompatConverterBoundaryInterface converter;

    public SettingsConverter(WebkitToCompatConverterBoundaryInterface converter) {
        this.converter = converter;
    }

    public WebSettingsAdapter convertSettings(WebSettings settings) {
        // Each call converts the settings again and returns a new adapter.
        WebSettingsBoundaryInterface sbi = (WebSettingsBoundaryInterface) BoundaryCaster.cast(
            WebSettingsBoundaryInterface.class,
            converter.convertSettings(settings));
        return new WebSettingsAdapter(sbi);
    }
}
