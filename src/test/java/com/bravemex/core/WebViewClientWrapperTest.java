package com.bravemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientWrapperTest {
    private final List<String> finished = new ArrayList<>();
    private final WebViewClient delegate = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            finished.add(url);
        }
    };

    @After
    public void stopCore() {
        BraveMexCore.setInstance(null);
    }

    @Test
    public void finishedPageGetsTheSessionInfoWhileACoreRuns() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        WebViewClientWrapper wrapper = new WebViewClientWrapper(delegate);
        view.setWebViewClient(wrapper);

        wrapper.onPageFinished(view, "https://a.example/");
        assertNull(shadowOf(view).getLastEvaluatedJavascript());

        BraveMexCore.setInstance(new BraveMexCore(new Session("rec-9", 3), null));
        wrapper.onPageFinished(view, "https://b.example/");
        assertEquals("window.postMessage({type: 'LR_WEB_VIEW_RECEIVE_SESSION_INFO',sessionInfo: {"
                + "recordingID: 'rec-9',sessionID: 3,webViewID: '" + System.identityHashCode(view) + "',},}, '/');",
                shadowOf(view).getLastEvaluatedJavascript());
        assertEquals(List.of("https://a.example/", "https://b.example/"), finished);

        wrapper.shutdownWebView(view);
        assertEquals("window.postMessage({ type: 'LR_WEB_VIEW_SHUTDOWN', }, '/');", shadowOf(view).getLastEvaluatedJavascript());
        assertEquals(delegate, shadowOf(view).getWebViewClient());
    }
}
