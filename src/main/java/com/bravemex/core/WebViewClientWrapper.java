/*
 * Wraps an app's WebViewClient so that the page inside a WebView can be told about the current
 * session while the overridden callbacks still reach the wrapped client. Each override forwards
 * its arguments to the delegate and returns the delegate's result unchanged. Only onPageFinished
 * adds work: it posts a message carrying the recording id, session index and a per-view id before
 * forwarding. shutdownWebView posts a shutdown message to the page and makes the delegate the
 * view's client again.
 */
package com.bravemex.core;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.Logger;

/**
 * Wrapper class for WebViewClient that delegates calls to the original WebViewClient.
 */
public class WebViewClientWrapper extends WebViewClient {
    /**
     * Stored as given and called by every override, so it must be non-null.
     */
    private final WebViewClient delegate;
    private final Logger log = new Logger("WebViewWrapper");

    public WebViewClientWrapper(WebViewClient webViewClientDelegate) {
        delegate = webViewClientDelegate;
    }

    /**
     * Unlinks the wrapper from the BraveMex SDK and restores the original WebViewClient.
     */
    public void shutdownWebView(WebView webView) {
        // The target origin '/' makes window.postMessage deliver only to the page's own origin.
        final String script = "window.postMessage({ type: 'LR_WEB_VIEW_SHUTDOWN', }, '/');";
        // No result callback is given, so the script's return value is ignored.
        webView.evaluateJavascript(script, null);
        // From here on the WebView calls the delegate directly, so this wrapper no longer injects
        // session info.
        webView.setWebViewClient(delegate);
    }

    /* WebViewClient overrides */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        delegate.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        delegate.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // inject session information into the web view
        final BraveMexCore braveMex = BraveMexCore.maybeGetInstance();
        // maybeGetInstance may return null; the page then gets no session message, but the
        // delegate is still called below.
        if (braveMex != null) {
            final Session session = braveMex.getSession();
            // recordingId is quoted as a JavaScript string and index is inserted bare. For
            // example, recording abc, index 3 and identity hash 12345 give recordingID: 'abc',
            // sessionID: 3, webViewID: '12345'. The identity hash stays the same for one WebView
            // object across page loads but is not guaranteed unique.
            final String script = String.format(
                    "window.postMessage({" +
                            "type: 'LR_WEB_VIEW_RECEIVE_SESSION_INFO',sessionInfo: {" +
                            "recordingID: '%s'," +
                            "sessionID: %s," +
                            "webViewID: '%s'," +
                            "},}, '/');",
                    session.recordingId,
                    session.index,
                    System.identityHashCode(view)
            );
            view.evaluateJavascript(script, null);
        } else {
            log.warn("Failed to retrieve session information when linking WebView");
        }
        // Reached on both branches, after the session script has been queued.
        delegate.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        delegate.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        delegate.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning false here lets WebView end the app's process, so the delegate's decision is
        // passed back unchanged.
        return delegate.onRenderProcessGone(view, detail);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        delegate.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        delegate.onUnhandledKeyEvent(view, event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null response from the delegate lets WebView load the resource itself.
        return delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return delegate.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        delegate.onReceivedError(view, request, error);
    }

    /**
     * Forwarded like the request-based overload, so a delegate that overrides only this older form
     * still receives its calls.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return delegate.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return delegate.shouldOverrideUrlLoading(view, url);
    }
}
