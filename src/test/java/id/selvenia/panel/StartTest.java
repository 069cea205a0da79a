package id.selvenia.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bridgeWebViewLoadsTheWebAppFromTheAssets() throws Exception {
        WebView webView = ((MainActivity) Start.launch().get()).getBridge().getWebView();
        assertEquals("https://localhost", webView.getUrl());
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, new PageRequest(Uri.parse("https://localhost/")));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Selvenia Panel</h1>"));
    }

    /** The request the WebView makes for the app's start page. */
    private static final class PageRequest implements WebResourceRequest {
        private final Uri url;

        PageRequest(Uri url) { this.url = url; }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        /**
         * A new empty map is returned on each call, so the request carries no headers.
         */
        @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    }
}
