/*
 * Drives a screen's WebView over plain HTTP. load and submit both end in answer, which reads the
 * body and fires the screen's client callbacks; tap and submit's redirects go through navigate.
 * The view's last loaded URL is the state they share: load fetches it, and submit resolves the
 * form action against it. So a test calls load again after each navigation that ended in loadUrl.
 * Cookies set by a form post are copied into CookieManager for the posted URL.
 */
package com.brarilia.common;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the browser behind a screen's WebView, which Robolectric does not load. Fetches the
 * page the screen loaded from the stand-in server and tells the screen's clients as a WebView would
 * (page started, progress, finished, or the HTTP error); taps links and submits forms as the user
 * would (the screen's client may take the URL over), keeping the cookies in the CookieManager.
 */
public final class WebPages {

    /** Loads the WebView's last URL: its HTML, or null after an HTTP error. */
    public static String load(WebView view) throws IOException {
        // The URL is whatever the view was last told to load, so after a tap or a redirect this
        // fetches the new page.
        String url = shadowOf(view).getLastLoadedUrl();
        return answer(view, url, (HttpURLConnection) new URL(url).openConnection());
    }

    /** Taps the page's link with this text. */
    public static void tap(WebView view, String html, String text) {
        // Matches only an anchor whose sole attribute is href and whose text is exactly this.
        // Pattern.quote keeps regex characters in the text literal.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!link.find()) throw new AssertionError("no link \"" + text + "\" in " + html);
        navigate(view, link.group(1));
    }

    /** Types the fields into the page's form and submits it: the page that answers, or null after a redirect. */
    public static String submit(WebView view, String html, Map<String, String> typed) throws IOException {
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
        if (!form.find()) throw new AssertionError("no form in " + html);
        Map<String, String> fields = new LinkedHashMap<>();
        // Hidden inputs are collected in page order; typed values then replace any with the same
        // name and add the rest.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) fields.put(hidden.group(1), hidden.group(2));
        fields.putAll(typed);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            // Names and values are form-encoded, so the value a b&c is sent as a+b%26c.
            body.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        // The action is resolved against the current page, so an action of next on a page at /a/b
        // posts to /a/next.
        String url = new URL(new URL(shadowOf(view).getLastLoadedUrl()), form.group(1)).toString();
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so cookies on the redirect response are kept and the
        // Location goes through the screen's client.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, List<String>> header : post.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(url, cookie);
            }
        }
        // Any 3xx counts as a redirect; for 302, 302 / 100 = 3.
        if (post.getResponseCode() / 100 == 3) {
            navigate(view, post.getHeaderField("Location"));
            return null;
        }
        return answer(view, url, post);
    }

    private static String answer(WebView view, String url, HttpURLConnection connection) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        int status = connection.getResponseCode();
        // For a status of 400 or more, the client hears only of the error, with an empty body, and
        // no page callbacks run.
        if (status >= 400) {
            client.onReceivedHttpError(view, request(url), new WebResourceResponse("text/html", "utf-8", status, "Error",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
            return null;
        }
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Callbacks follow a WebView's order: started, then progress at 100 when a chrome client
        // is set, then finished.
        client.onPageStarted(view, url, null);
        if (chrome != null) chrome.onProgressChanged(view, 100);
        client.onPageFinished(view, url);
        return html;
    }

    private static void navigate(WebView view, String url) {
        // The screen's client may take the URL over; only when it declines does the view load it.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url))) view.loadUrl(url);
    }

    private static WebResourceRequest request(String url) {
        // Describes a user's GET tap on the main frame that is not a redirect and has no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private WebPages() {
    }
}
