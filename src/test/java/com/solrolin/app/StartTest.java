/*
 * Starts MainActivity under Robolectric and checks its WebView: the app URL it loads, the single
 * bridge object registered under two JavaScript names, and how its WebViewClient serves the
 * bundled page and routes other links. request builds a minimal WebResourceRequest so that
 * shouldInterceptRequest and shouldOverrideUrlLoading can be called directly with a chosen URL and
 * frame.
 */
package com.solrolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

public class StartTest extends AppTest {
    /**
     * Only the URL and the main-frame flag vary; every other answer is fixed to a plain GET made
     * with a gesture, not a redirect and with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startsAndLoadsTheAppWithTheBridge() {
        MainActivity a = started().get();
        assertEquals("https://payapp.example/app", shadowOf(a.web).getLastLoadedUrl());
        Object bridge = shadowOf(a.web).getJavascriptInterface("SolrolinDevice");
        assertTrue(bridge instanceof MainActivity.Bridge);
        // assertSame: both names must point at the same Bridge instance.
        assertSame(bridge, shadowOf(a.web).getJavascriptInterface("AndroidNotipay"));
    }

    @Test public void servesTheBundledPageAndKeepsOtherLinksOut() throws Exception {
        MainActivity a = started().get();
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        // The expected bytes are read from the asset file on disk, relative to the working
        // directory the tests run in, so the page that is served must be that file byte for byte.
        byte[] page = Files.readAllBytes(Paths.get("src/main/assets/app.html"));
        // The app URL with and without its trailing slash must both give the page, with no-store
        // caching and a policy that bans frames, plugins and base URLs.
        for (String url : new String[]{"https://payapp.example/app", "https://payapp.example/app/"}) {
            WebResourceResponse r = client.shouldInterceptRequest(a.web, request(url, true));
            assertEquals("text/html", r.getMimeType());
            assertArrayEquals(page, r.getData().readAllBytes());
            assertEquals("frame-src 'none'; object-src 'none'; base-uri 'none'", r.getResponseHeaders().get("Content-Security-Policy"));
            assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        }
        // Null lets the WebView load as usual: a subframe request for the app URL, or another path
        // on the same host, is not served from the asset.
        assertNull(client.shouldInterceptRequest(a.web, request("https://payapp.example/app", false)));
        assertNull(client.shouldInterceptRequest(a.web, request("https://payapp.example/other", true)));

        // false keeps the app URL inside the WebView, while an https link elsewhere is taken over
        // and handed to an ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://payapp.example/app/", true)));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.org/ayuda", true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/ayuda", view.getDataString());
        // A plain http link is also kept out of the WebView, but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("http://example.org/", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
