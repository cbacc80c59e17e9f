package app.webkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoundaryAdaptersTest {

    @Test
    public void featuresAndSettingsReachTheProviderThroughTheBoundary() {
        List<Object> calls = new ArrayList<>();
        // the provider's settings object: answers every call with true
        InvocationHandler providerSettings = (p, m, a) -> {
            calls.add(m.getName());
            return true;
        };
        // the provider's converter: turns platform settings into the provider's settings object
        InvocationHandler providerConverter = (p, m, a) -> {
            calls.add(m.getName());
            calls.add(a[0]);
            return providerSettings;
        };
        WebViewProviderFactoryBoundaryInterface boundary = (WebViewProviderFactoryBoundaryInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewProviderFactoryBoundaryInterface.class},
                (p, m, a) -> m.getName().equals("getSupportedFeatures") ? new String[] {"A"} : providerConverter);

        ProviderFactory factory = new ProviderFactoryAdapter(boundary);
        assertArrayEquals(new String[] {"A"}, factory.getSupportedFeatures());

        WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        SettingsConverter converter = new SettingsConverter(factory.getWebkitToCompatConverter());
        assertTrue(converter.convertSettings(settings).getOffscreenPreRaster());
        assertEquals("[convertSettings, " + settings + ", getOffscreenPreRaster]", calls.toString());
    }
}
