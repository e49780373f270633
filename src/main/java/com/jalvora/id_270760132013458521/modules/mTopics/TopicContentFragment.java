/*
 * Shows a topic's HTML body full-screen in a WebView, styled from the app's design settings.
 * newInstance stores the title and HTML in the fragment arguments. onCreate reads the HTML and the
 * design content from the application object. onCreateView sets the action bar title, builds and
 * configures the WebView, then loads a page made from CSS generated out of the design colours and
 * fonts, wrapped with the HTML in a full document.
 */
package com.jalvora.id_270760132013458521.modules.mTopics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.ParseObject;

import java.util.List;
import java.util.Locale;

public class TopicContentFragment extends MainFragment implements View.OnClickListener {


    WebView mWebview;
    private JsonHelper.Content designHelper;
    /**
     * Replaced in onCreate by the "html" argument, which is null if that key was never set.
     */
    String html = "";

    /**
     * A page that shows the html, with the title in the top bar.
     */
    public static TopicContentFragment newInstance(String title, String html) {
        TopicContentFragment f = new TopicContentFragment();
        Bundle args = new Bundle();
        args.putString("html", html);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does, or getArguments returns null. The
        // application context must be an ApplicationSpottr for the cast below.
        html = getArguments().getString("html");
        ApplicationSpottr app = (ApplicationSpottr) getActivity().getApplicationContext();
        designHelper = app.getDesignHelper().getContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = new LinearLayout(getActivity());

        //Change titlebar text
        getActionBarTextView().setText(getArguments().getString("title"));

        //Webview
        mWebview = new WebView(getActivity());
        mWebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(mWebview);

        WebSettings webSettings = mWebview.getSettings();

        //Add JS support
        webSettings.setJavaScriptEnabled(true);

        //Cache settings
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have expired, and goes to
        // the network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //Load the content
        loadWebview();

        return ll;
    }


    @Override
    public void onClick(View v) {
    }

    private CustomTextView getActionBarTextView() {
        return (CustomTextView) getActivity().findViewById(R.id.actionbar_title);
    }

    private void loadWebview() {

        //Get Pure CSS
        String css = getCSS(designHelper.getColors(), designHelper.getFonts());

        //String html to full html
        String htmlfull = getfullHTML(css, html);

        mWebview.setBackgroundColor(Color.parseColor(designHelper.getColors().getBackground()));

        // The asset base URL lets relative references in the stylesheet or content resolve to
        // files in the app's assets folder.
        mWebview.loadDataWithBaseURL("file:///android_asset/", htmlfull, "text/html", "UTF-8", "");


    }


    private String getCSS(JsonHelper.Colors contentDesign, JsonHelper.Fonts contentFonts) {

        // This resource string is placed first in the stylesheet, ahead of every generated rule.
        String fontFace = getString(R.string.font_css);
        // Locale.US writes the sizes in ASCII digits, which CSS needs whatever the device's language.
        String body = String.format(Locale.US, "#content-wrapper {display:-webkit-box; display: inline-block; -webkit-box-orient:vertical; flex-direction:column; -webkit-box-sizing:border-box; box-sizing:border-box; max-width:100%%; padding:2%%;} body { width:100%%; margin:0; background:%s; color:%s; font-size:%dpx; font-family:%s; } ul { padding-left:20px; }", contentDesign.getBackground(), contentDesign.getText(), contentFonts.getText().getSize(), contentFonts.getText().getName());
        String header = String.format(Locale.US, "h1, h2, h3 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }", contentFonts.getTitle().getName(), contentFonts.getTitle().getSize(), contentDesign.getTitle());
        String subheader = String.format(Locale.US, "h4 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }", contentFonts.getSubtitle().getName(), contentFonts.getSubtitle().getSize(), contentDesign.getSubtitle());
        String text = String.format(Locale.US, "p { font-family:%s; font-size:%dpx; color:%s; margin-top:10px; margin-bottom:0; word-wrap:break-word;}", contentFonts.getText().getName(), contentFonts.getText().getSize(), contentDesign.getText());
        // Only %s placeholders, so the default locale cannot change the output.
        String link = String.format("a { color:%s; }", contentDesign.getLink());
        // The button font size is used twice, as both font-size and line-height.
        String button = String.format(Locale.US, "button { font-family:%s; font-size:%dpx; line-height:%dpx; color:%s; background:%s; width:100%%; padding:20px; }", contentFonts.getButton().getName(), contentFonts.getButton().getSize(), contentFonts.getButton().getSize(), contentDesign.getButton_text(), contentDesign.getButton_background());
        // These two strings never pass through String.format, so a single % is literal here; moved
        // into a format string, it would need to become %%.
        String img = "img { width:100%; margin-top:10px; margin-bottom:10px; }";
        String map = "img.map { width:100%; }";

        return fontFace + body + header + subheader + text + link + button + img + map;
    }

    private String getfullHTML(String css, String content) {
        // css and content are arguments, not the format string, so percent signs inside them need
        // no escaping. The content is inserted into the wrapper div as raw markup.
        return String.format(Locale.getDefault(), "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\"><meta name=\"mobile-web-app-capable\" content=\"yes\" /><style>%s</style></head><body><div id=\"content-wrapper\">%s</div></body></html>", css, content);
    }

    @Override
    public void onRedrawView(String modJsonString, List<ParseObject> parseObject) {

    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {

    }
}
