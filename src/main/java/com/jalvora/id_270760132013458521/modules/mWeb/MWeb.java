/*
 * Shows one web address from the module data in a full-screen WebView with a loading wheel over
 * it. onCreateView builds the FrameLayout, WebView and wheel once and hands the same layout back
 * on later calls. Either onRedrawView overload reads the address and passes it to loadAddress,
 * which shows the wheel and starts the load. The WebViewClient hides the wheel and marks the
 * screen ready when a page finishes, keeps http and https links in the WebView and sends other
 * schemes out as intents. Back presses and the pause, resume and destroy callbacks go to the
 * WebView.
 */
package com.jalvora.id_270760132013458521.modules.mWeb;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.graphics.LoadingView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.ParseObject;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.List;

import org.json.JSONException;

/**
 * Fragment of the web module: shows the module's web address in a WebView. Web pages stay inside
 * the WebView, mailto, tel and other schemes go to the apps that handle them, as in MContent.
 */
public class MWeb extends MainFragment {

    private JsonHelper.DesignHelper designHelper;
    private FrameLayout flContainer;
    private WebView mWebview;
    private ProgressWheel progressBarLoading;
    /**
     * The address last loaded, so a redraw with the same address keeps the page the person is on.
     */
    private String loadedUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = getLayoutHelper();
        if (flContainer == null) {
            // Outside swipe tabs the fragment is retained, so these fields, the WebView and its
            // page survive a re-created activity and the else branch reuses them.
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            flContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));

            mWebview = new WebView(getActivity());
            mWebview.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            mWebview.setWebViewClient(webViewClient);
            flContainer.addView(mWebview);

            // Added after the WebView so the FrameLayout draws the wheel on top of the page.
            progressBarLoading = LoadingView.getLoadingView(getActivity(),
                    Color.parseColor(designHelper.getContent().getColors().getTopbar_background()));
            flContainer.addView(progressBarLoading);
        } else {
            // A View can have only one parent, so the kept layout is detached from its old
            // container before it is returned again.
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    /**
     * Loads the "url" of the first entry of "content".
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleClasses) {
        if (moduleClasses == null) {
            return;
        }
        try {
            // A missing or empty "content" array, or a first entry without "url", throws
            // JSONException; the wheel is then hidden so it does not keep spinning.
            loadAddress(moduleClasses.getModuleClasses().getJSONArray("content").getJSONObject(0).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
            progressBarLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the "url" of the first row.
     */
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        if (moduleDataJson == null || parseObjects == null || parseObjects.isEmpty()) {
            return;
        }
        // A ParseObject returns null for a missing field; loadAddress ignores a null address.
        loadAddress(parseObjects.get(0).getString("url"));
    }

    private void loadAddress(String url) {
        // Skipping a repeat keeps the current page and its back history: after the person follows
        // a link, a redraw with the same address leaves them on the link's page.
        if (url == null || url.equals(loadedUrl)) {
            return;
        }
        loadedUrl = url;
        progressBarLoading.setVisibility(View.VISIBLE);
        mWebview.loadUrl(url);
    }

    WebViewClient webViewClient = new WebViewClient() {

        /**
         * Returns false for web pages, so the WebView follows them itself; every other scheme is
         * handed to an intent.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            if (url.startsWith("mailto:")) {
                // MailTo.parse breaks the mailto URL into its parts, which intentMail receives.
                intentMail(MailTo.parse(url));
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL only puts the number into the dialer; the call itself is left to the
                // person.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // When no app handles the scheme, a toast shows the URL formatted into the
                    // intent_fail string.
                    Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                }
            }
            // true stops the WebView from loading the URL itself, since it has been handed to
            // another app.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The callback can arrive after the fragment has left its activity; the wheel and the
            // screenshot state are then left untouched.
            if (!isAdded()) {
                return;
            }
            progressBarLoading.setVisibility(View.GONE);
            setScreenShotReady();
        }
    };

    /**
     * Back first goes back in the WebView's own pages.
     */
    @Override
    public boolean onBackPressed() {
        // Only when the WebView has no earlier page does back fall through to the fragment's
        // default handling.
        if (mWebview != null && mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Pausing and resuming the WebView with the fragment stops and restarts its page work
        // while it is not shown.
        if (mWebview != null) {
            mWebview.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebview != null) {
            mWebview.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (mWebview != null) {
            // After destroy the WebView must not be used again.
            mWebview.destroy();
        }
        super.onDestroy();
    }
}
