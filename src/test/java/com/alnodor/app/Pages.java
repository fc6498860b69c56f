/*
 * Builds minimal WebResourceRequest and WebResourceError objects so tests can call a WebViewClient
 * directly, as the WebView would. Requests are always user-gestured GETs that are not redirects
 * and carry no headers; only the URL and the main-frame flag vary. Errors always report
 * ERROR_CONNECT with the given description, which MainActivityTest expects in its error toast.
 */
package com.alnodor.app;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

/** The requests and errors a WebView hands its client. */
final class Pages {
    private Pages() {}

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
