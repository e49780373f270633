package com.jalvora.id_270760132013458521.host;

import android.text.Html;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for what a phone's WebView does and Robolectric's does not (host side, not app code;
 * registered for every run in robolectric.properties): each load finishes, with the clients'
 * onPageStarted and onPageFinished once per load (Robolectric's own successful-load callbacks); a
 * null address loads nothing; pages loaded by address make the back history. It draws nothing: the
 * page's text and links are read from its HTML (for a page loaded by address, the file the server
 * answers there), for AppDriver's texts and taps. It takes the room and place its parent gives it.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

    private static final Pattern LINK = Pattern.compile("(?is)<a\\s[^>]*?href\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</a>");

    @RealObject
    private WebView webView;

    /** The page's HTML; null while a page loaded by address is not fetched yet. */
    private String html = "";

    public PhoneWebView() {
        performSuccessfulPageLoadClientCallbacks();
    }

    /** The page takes the room it is given, and the view where its parent puts it. */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(webView, View.class, "setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
                ClassParameter.from(int.class, bottom));
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url == null) {
            return;
        }
        pushEntryToHistory(url);
        html = null;
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        html = data;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /** Back to the page before, which loads again. */
    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            html = null;
            ReflectionHelpers.callInstanceMethod(ShadowWebView.class, this, "performPageLoadType",
                    ClassParameter.from(String.class, getOriginalUrl()));
        }
    }

    private String html() {
        if (html == null) {
            try {
                html = getOriginalUrl().startsWith("http") ? AppDriver.request("GET", getOriginalUrl(), null) : "";
            } catch (Exception e) {
                html = "";
            }
        }
        return html;
    }

    /** The page's text without its tags, a block (heading, paragraph, list item ...) a line. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        String body = html().replaceAll("(?is)<(head|style|script)\\b.*?</\\1>", "");
        for (String block : body.split("(?i)<(/?(p|h[1-6]|li|ul|ol|div|tr|table|body|html)\\b[^>]*|br\\s*/?)>")) {
            String text = text(block);
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** The address of the page's first link that shows the text, or null when none does. */
    public String link(String text) {
        for (Matcher m = LINK.matcher(html()); m.find(); ) {
            if (text.equals(text(m.group(2)))) {
                return Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_LEGACY).toString();
            }
        }
        return null;
    }

    /** HTML as text: tags left out, entities decoded, white space as one space. */
    private static String text(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
    }
}
