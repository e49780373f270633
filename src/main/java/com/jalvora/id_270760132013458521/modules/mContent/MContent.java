/*
 * Shows one content module as an HTML page in a WebView, with full-screen video support and links
 * that open other modules or outside apps. Either onRedrawView overload takes the module's data,
 * Parse objects or JSON module classes. It wraps the raw HTML in a full page with CSS, which is
 * either the layout helper's own stylesheet or one built from the content colours and fonts, and
 * loads it. Both overloads then scan the content's "json" entries for links to other modules. They
 * record each link's id and mod_type in idContentHM and ask the base class to download those
 * modules. Later, webViewClient sorts each navigation with interceptEvent and either switches to a
 * recorded module or starts a browser, mail, dialer or generic view intent. MyChromeClient hosts
 * full-screen custom views over the page, and onBackPressed closes that view before anything else.
 */
package com.jalvora.id_270760132013458521.modules.mContent;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainActivityApplication;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.SlidingPaneFragment;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.graphics.LoadingView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.parse.ParseObject;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MContent extends MainFragment {

    /**
     * Shared by every instance; it resolves a mod_type key to a module entry whose class name is
     * passed to the download and looked up again when a module link is tapped.
     */
    private static final ModulesList modulesList = new ModulesList();
    private Context context;
    JsonHelper.DesignHelper designHelper;
    /**
     * Root view returned by onCreateView. It holds the WebView and the loading wheel, and holds
     * the video frame while a custom view is shown. On a retained instance it outlives the
     * activity that created it.
     */
    private FrameLayout flContainer;
    private WebView mWebview;
    /**
     * Module id to mod_type, filled by both getAdditionalData overloads and read in
     * shouldOverrideUrlLoading. An id comes from an sptevent link and is resolved here. Lookups
     * are case-sensitive, while the check against the fragment tag below ignores case.
     */
    private HashMap<String, String> idContentHM = new HashMap<>();
    /**
     * Cleared before each load and on resume, so the KitKat step in onPageFinished runs at most
     * once per page load.
     */
    private boolean didAnim = false;

    private MyChromeClient mChromeClient;
    /**
     * Non-null exactly from onShowCustomView until onHideCustomView; onBackPressed and
     * onHideCustomView use it to tell whether a full-screen view is up.
     */
    private View mCustomView;
    /**
     * Handed over by the WebView in onShowCustomView and called back in onHideCustomView so the
     * page leaves its full-screen state.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Created with the WebView but attached to flContainer only while a custom view is shown.
     */
    FrameLayout frameLayoutVideoTarget;
    ProgressWheel progressBarLoading;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance onCreate runs once; onCreateView sets this again for each new
        // activity.
        context = getActivity();

    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        designHelper = super.getLayoutHelper();
        // The activity now shown, not a destroyed one, for onPageFinished.
        context = getActivity();

        // On API 21 and up, a container that already exists, because the instance was retained, is
        // reused with its WebView and page intact. It is only detached from its old parent, since
        // addView to the new parent would throw while it still has one. Below API 21, or on first
        // creation, the whole tree is built again.
        if (flContainer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null)
                parent.removeView(flContainer);
        } else {
            // (dont) retain this fragment
            if (!isSwipeTabs()) {
                // Retained instances keep flContainer and mWebview across activity recreation,
                // which the branch above relies on; in swipe tabs the instance is not retained.
                setRetainInstance(true);
            }

            flContainer = new FrameLayout(getActivity());
            // Color.parseColor throws IllegalArgumentException if the design's colour string is
            // not a colour it understands.
            flContainer.setBackgroundColor(Color
                    .parseColor(designHelper.getContent().getColors().getForeground()));
            ViewGroup.LayoutParams layoutParamsContainer = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            flContainer.setLayoutParams(layoutParamsContainer);
            flContainer.setForegroundGravity(Gravity.CENTER);

            // A rebuild below API 21 replaces the WebView of a retained instance: the old one is
            // destroyed, so that it does not keep the previous activity.
            if (mWebview != null) {
                mWebview.destroy();
            }
            mWebview = new WebView(getActivity());
            mWebview.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Added first so the loading wheel added later is drawn above it in the FrameLayout.
            flContainer.addView(mWebview);

            frameLayoutVideoTarget = new FrameLayout(getActivity());
            frameLayoutVideoTarget.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Only API 19 devices where R.bool.is_tablet is true get a software layer; every other
            // device gets a hardware layer.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                    && getResources().getBoolean(R.bool.is_tablet)) {
                mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            mWebview.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));

            WebSettings webSettings = mWebview.getSettings();

            // hidden until the content has been loaded
            mWebview.setVisibility(View.INVISIBLE);

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);

            // Kept in a field so that onBackPressed can call its onHideCustomView directly.
            mChromeClient = new MyChromeClient();
            mWebview.setWebChromeClient(mChromeClient);

            // Drawn in the top bar background colour on top of the still invisible WebView; each
            // onRedrawView hides it once the page is about to load.
            progressBarLoading = LoadingView.getLoadingView(getActivity(),
                    Color.parseColor(designHelper.getContent().getColors().getTopbar_background()));

            flContainer.addView(progressBarLoading);
        }
        // Whatever the base class returns is ignored; the fragment's view is always flContainer.
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    /**
     * Font CSS from resources, put in front of a custom stylesheet so its font faces are declared
     * there as well.
     */
    private String getFontFace() {
        return getString(R.string.font_css);
    }

    /**
     * Builds the default stylesheet from the content colours and fonts. Font sizes are ints
     * written as px values, and each selector gets its own block so the blocks can be joined in
     * any order.
     */
    private String getCSS(JsonHelper.Colors contentDesign,
            JsonHelper.Fonts contentFonts) {
        String fontFace = getString(R.string.font_css);

        // "%%" produces a literal '%' in the output. Any new literal percent sign in these
        // patterns needs the same doubling. Locale.US writes the numbers in ASCII digits, which CSS
        // needs whatever the device's language.
        String body = String.format(
                Locale.US,
                "#content-wrapper {display:-webkit-box; display: inline-block; -webkit-box-orient:vertical; flex-direction:column; -webkit-box-sizing:border-box; box-sizing:border-box; max-width:100%%; padding:4%%;} body { width:100%%; margin:0; background-color:#000000; color:%s; font-size:%dpx; font-family:%s; } ul { padding-left:20px; }",
                contentDesign.getForeground(), contentFonts.getText().getSize(),
                contentFonts.getText().getName());

        String header = String.format(
                Locale.US,
                "h1, h2, h3 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }",
                contentFonts.getTitle().getName(),
                contentFonts.getTitle().getSize(),
                contentDesign.getTitle());

        String subheader = String.format(
                Locale.US,
                "h4 { font-family:%s; font-size:%dpx; font-weight:normal; color:%s; margin-top:10px; margin-bottom:0; }",
                contentFonts.getSubtitle().getName(),
                contentFonts.getSubtitle().getSize(),
                contentDesign.getSubtitle());

        String text = String
                .format(Locale.US,
                        "p { font-family:%s; font-size:%dpx; color:%s; margin-top:10px; margin-bottom:0; word-wrap:break-word;}",
                        contentFonts.getText().getName(),
                        contentFonts.getText().getSize(), contentDesign.getText());

        /** set all links to design_text color **/
        String link = String.format("a { color:%s; }", contentDesign.getText());

        // The button size is used twice, once as font-size and once as line-height, so the line is
        // exactly as tall as the font size.
        String button = String
                .format(Locale.US,
                        "button { font-family:%s; font-size:%dpx; line-height:%dpx; color:%s; background:%s; width:100%%; padding:20px; }",
                        contentFonts.getButton().getName(),
                        contentFonts.getButton().getSize(),
                        contentFonts.getButton().getSize(),
                        contentDesign.getButton_text(),
                        contentDesign.getButton_background());

        // Worked example: a 400dp phone gives videoWidth = (int)(400 × 0.92) = 368 and height
        // round(368 / 1.618) = 227. An 800dp tablet gives 552 × 341. The casts truncate.
        int videoWidth = Units.actualWidthToDP(getActivity(), Units.getScreenSize(getActivity()).getX());
        if (getResources().getBoolean(R.bool.is_tablet)) {
            videoWidth = (int) (videoWidth * 0.69);
        } else {
            videoWidth = (int) (videoWidth * 0.92);
        }
        int videoHeight = (int) Math.round((float) videoWidth / 1.618);
        String video = String.format(Locale.US,
                " .edt-video-item iframe { width:%dpx; height:%dpx}", videoWidth, videoHeight);

        // Plain literals, not format patterns, so "100%" takes a single percent sign here.
        String img = "img { width:100%; margin-top:10px; margin-bottom:10px; }";
        String map = "img.map { width:100%; }";

        // The font faces come first so the later rules can name those fonts; among rules of equal
        // specificity, one later in the string wins.
        return fontFace + body + header + subheader + text + link + button + img + video + map;
    }

    /**
     * css and content are passed as arguments, not as the pattern, so percent signs inside them
     * are copied as they are. The page body is wrapped in the #content-wrapper div that the
     * generated CSS styles.
     */
    private String getfullHTML(String css, String content) {
        return String
                .format("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\"><meta name=\"mobile-web-app-capable\" content=\"yes\" /><style>%s</style></head><body><div id=\"content-wrapper\">%s</div></body></html>",
                        css, content);
    }

    @Override
    public void onRedrawView(String jsonString, List<ParseObject> parseObjects) {
        // Reset before the early return too, so even a skipped redraw lets the next onPageFinished
        // run its one-time step.
        didAnim = false;
        // Null or empty input returns at once, leaving the WebView and loading wheel as they were.
        if (jsonString == null || parseObjects == null || parseObjects.size() < 1) {
            return;
        }

        designHelper = getLayoutHelper();
        String rawHTML, css, html;

        mWebview.loadUrl(null);

        // Only the first object supplies the page HTML, while getAdditionalData below scans the
        // "json" of every object.
        rawHTML = parseObjects.get(0).getString("html");

        // A stylesheet from the layout helper replaces the generated CSS entirely; only the font
        // faces are kept from resources.
        if (designHelper.getCss() != null) {
            css = getFontFace() + designHelper.getCss();
        } else {
            css = getCSS(designHelper.getContent().getColors(), designHelper.getContent().getFonts());
        }

        html = getfullHTML(css, rawHTML);
        mWebview.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
        mWebview.setBackgroundResource(0);
        // Set on every redraw, so link interception and onPageFinished apply from this load on.
        mWebview.setWebViewClient(webViewClient);
        // The wheel is hidden, the container made transparent and the WebView shown before the
        // load starts, not when it finishes.
        progressBarLoading.setVisibility(View.GONE);
        flContainer.setBackgroundColor(Color.TRANSPARENT);
        mWebview.setVisibility(View.VISIBLE);

        // The asset base URL lets the page refer to bundled files by relative path. interceptEvent
        // maps exactly this URL to -1, so a navigation to it opens nothing.
        mWebview.loadDataWithBaseURL("file:///android_asset/", html,
                "text/html", "UTF-8", "");

        // Runs after the load has started, so links are mapped and downloads requested while the
        // page renders.
        getAdditionalData(parseObjects);
    }

    @Override
    public void onRedrawView(APSModuleClasses classes) {
        didAnim = false;
        if (classes == null) {
            return;
        }

        // Expected to hold a "content" array whose first object has "html" and "json" keys.
        JSONObject moduleClasses = classes.getModuleClasses();

        designHelper = getLayoutHelper();
        String rawHTML, css, html;

        mWebview.loadUrl(null);

        JSONObject content;
        try {
            // A missing key or an empty array throws here; the wheel is then hidden and the method
            // returns without making the WebView visible.
            content = moduleClasses.getJSONArray("content").getJSONObject(0);
            rawHTML = content.getString("html");
        } catch (JSONException e) {
            e.printStackTrace();
            progressBarLoading.setVisibility(View.GONE);
            return;
        }

        if (designHelper.getCss() != null) {
            css = getFontFace() + designHelper.getCss();
        } else {
            css = getCSS(designHelper.getContent().getColors(), designHelper.getContent().getFonts());
        }

        html = getfullHTML(css, rawHTML);
        mWebview.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
        mWebview.setBackgroundResource(0);
        mWebview.setWebViewClient(webViewClient);
        progressBarLoading.setVisibility(View.GONE);
        flContainer.setBackgroundColor(Color.TRANSPARENT);
        mWebview.setVisibility(View.VISIBLE);
        mWebview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
        // The page is already loading by now, so a malformed "json" part is only logged and the
        // page stays.
        try {
            getAdditionalData(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects module links from one JSON content object and starts their download. A missing key
     * or a wrong type throws JSONException to the caller, which logs it.
     */
    private void getAdditionalData(JSONObject contentData) throws JSONException {
        if (contentData == null) {
            return;
        }

        JSONArray arrJson = contentData.getJSONArray("json");

        if (arrJson != null) {
            ArrayList<String> modIds = new ArrayList<>();
            ArrayList<String> contentList = new ArrayList<>();
            // An entry whose value has a "target" is handled as a single link; only entries
            // without one are checked for the "slide_gallery" type.
            for (int i = 0; i < arrJson.length(); i++) {
                JSONObject data = arrJson.getJSONObject(i);
                String type = data.getString("type");
                JSONObject value = data.getJSONObject("value");

                if (value.has("target")) {
                    JSONObject target = value.getJSONObject("target");
                    String targetType = target.getString("type");

                    if (targetType != null
                            && targetType.equalsIgnoreCase("module")) {
                        JSONObject targetValue = target
                                .getJSONObject("value");
                        String modId = targetValue.getString("id");
                        String modType = targetValue.getString("mod_type");
                        // Recorded even for a link back to this module, so a tap on it still
                        // resolves; only the download list below leaves it out.
                        idContentHM.put(modId, modType);
                        // A link whose id equals this fragment's tag, ignoring case, is not
                        // downloaded. Other ids are added each time they appear, so an id linked
                        // twice is listed twice.
                        if (!modId.equalsIgnoreCase(getTag())) {
                            modIds.add(modId);
                            // modIds and contentList grow together, so index i of each describes
                            // the same module.
                            contentList
                                    .add(modulesList.getModuleForKey(modType)
                                            .getClassName());
                        }

                    }
                } else if (type.equals("slide_gallery")) {
                    JSONArray images = value.getJSONArray("images");
                    for (int y = 0; y < images.length(); y++) {
                        JSONObject image = images.getJSONObject(y);
                        JSONObject imageTarget = image.getJSONObject("target");

                        // Gallery images whose target type is JSON null are skipped; an image with
                        // no "target" object at all throws.
                        if (imageTarget.isNull("type")) {
                            continue;
                        }
                        String targetType = imageTarget.getString("type");

                        if (targetType.equalsIgnoreCase("module")) {
                            JSONObject targetValue = imageTarget.getJSONObject("value");
                            // Plain casts, so an id or mod_type stored as a JSON number throws
                            // ClassCastException instead of being turned into text.
                            String modId = (String) targetValue.get("id");
                            String modType = (String)  targetValue.get("mod_type");
                            idContentHM.put(modId, modType);
                            if (!modId.equalsIgnoreCase(getTag())) {
                                modIds.add(modId);
                                contentList.add(modulesList.getModuleForKey(modType).getClassName());
                            }
                        }
                    }
                }
            }
            // As in the Parse version below: the modules linked from the content are downloaded.
            if (!modIds.isEmpty()) {
                // Both arrays have the same length and order, pairing each id with its module
                // class name.
                super.startModuleDownload(modIds.toArray(new String[modIds.size()]), contentList.toArray(new String[contentList.size()]));
            }
        }
    }

    /**
     * Same scan as the JSON overload, for the map and list form in which each Parse object returns
     * its "json" field. It relies on every object carrying that list.
     */
    @SuppressWarnings("unchecked")
    private void getAdditionalData(List<ParseObject> parseObjects) {
        String type;
        String modId, modType;
        ArrayList<String> modIds = new ArrayList<>();
        ArrayList<String> contentList = new ArrayList<>();

        for (ParseObject parseObjectItem : parseObjects) {
            ArrayList<HashMap<String, ?>> arrayListItems = (ArrayList<HashMap<String, ?>>) parseObjectItem
                    .get("json");

            for (HashMap<String, ?> hashMapItem : arrayListItems) {
                type = (String) hashMapItem.get("type");
                HashMap<String, ?> hashMapValue = (HashMap<String, ?>) hashMapItem
                        .get("value");

                // Entries whose value has no "target" key fall through to the gallery check below.
                if (hashMapValue.containsKey("target")) {
                    HashMap<String, ?> hashMapValueTarget = (HashMap<String, ?>) hashMapValue
                            .get("target");

                    String targetType = (String) hashMapValueTarget.get("type");

                    if (targetType != null
                            && targetType.equalsIgnoreCase("module")) {
                        HashMap<String, ?> hashMapTargetValue = (HashMap<String, ?>) hashMapValueTarget
                                .get("value");
                        modId = (String) hashMapTargetValue.get("id");
                        modType = (String) hashMapTargetValue.get("mod_type");

                        idContentHM.put(modId, modType);
                        if (!modId.equalsIgnoreCase(getTag())) {
                            modIds.add(modId);
                            contentList.add(modulesList.getModuleForKey(modType).getClassName());
                        }
                    }
                }

                // Unlike the JSON overload, this check is reached whether or not the entry had a
                // target.
                if (type.equals("slide_gallery")) {
                    ArrayList<HashMap<String, ?>> hashMapImages = (ArrayList<HashMap<String, ?>>) hashMapValue
                            .get("images");

                    for (HashMap<String, ?> item : hashMapImages) {
                        // instanceof is false for null too, so both absent and non-map targets are
                        // skipped here; the check below then drops empty maps.
                        if (!(item.get("target") instanceof HashMap)) {
                            continue;
                        }

                        HashMap<?, ?> target = ((HashMap<?, ?>) item
                                .get("target"));
                        if (target == null || target.isEmpty()) {
                            continue;
                        }

                        String targetType = (String) target.get("type");

                        // A null type, for example from a target map without one, is not treated
                        // as a module link.
                        if (targetType != null
                                && targetType.equalsIgnoreCase("module")) {
                            HashMap<String, ?> hashMapTargetValue = (HashMap<String, ?>) target
                                    .get("value");
                            modId = (String) hashMapTargetValue.get("id");
                            modType = (String) hashMapTargetValue.get("mod_type");

                            idContentHM.put(modId, modType);
                            if (!modId.equalsIgnoreCase(getTag())) {

                                modIds.add(modId);
                                contentList.add(modulesList.getModuleForKey(modType).getClassName());
                            }
                        }
                    }
                }
            }
        }

        // Same parallel arrays as in the JSON overload: arrIDs[i] pairs with arrTypes[i].
        if (!modIds.isEmpty()) {
            String[] arrIDs = new String[modIds.size()];
            String[] arrTypes = new String[contentList.size()];
            modIds.toArray(arrIDs);
            contentList.toArray(arrTypes);
            super.startModuleDownload(arrIDs, arrTypes);
        }
    }

    /**
     * Decides every navigation inside the page; it also makes the page visible to screenshots once
     * loading finishes.
     */
    WebViewClient webViewClient = new WebViewClient() {

        @SuppressWarnings("unused")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String modType;

            // -1, returned for an empty URL or the asset base URL, matches no case, so nothing
            // opens and the page stays where it is.
            switch (interceptEvent(url)) {
                case 454545: //the module integration event
                    String modId = url.substring(url.lastIndexOf("=") + 1,
                            url.length());

                    modType = idContentHM.get(modId);
                    String modClass = modulesList.getModuleForKey(modType)
                            .getClassName();

                    // Uses the mod_type recorded by getAdditionalData for this id; the base class
                    // performs the switch.
                    switchFragmentInContainer(modId, modType);
                    break;
                case 565656: //web links, including those with the "external://" pseudo-protocol prefix
                    if (url.startsWith("external://")) {
                        url = url.replace("external://", "");
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    break;
                case 676767: //sendto action mail (mostly from the "mailto:" href prefix)
                    // intentMail, in the base class, receives the parsed address and fields.
                    MailTo mailTo = MailTo.parse(url);
                    intentMail(mailTo);
                    break;
                case 787878: //dialer action (mostly from the "tel:" href prefix)
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    break;
                case 898989: //all other cases
                    if (url.startsWith("intent://")) {
                        url = url.replace("intent://", "http://");
                    }

                    // A failure to start the activity is reported in a toast with the URL, and the
                    // switch ends either way.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(viewIntent);
                        break;
                    } catch (ActivityNotFoundException e) {
                        Log.e("viewer.MContent", "Activity Not Found");
                        e.printStackTrace();
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), url), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
            }

            // Always true, so the WebView never follows a link itself; every URL is handled above
            // or dropped.
            return true;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // The callback can arrive after the fragment is detached, when getResources would
            // throw IllegalStateException.
            if (!isAdded()) {
                return;
            }
            if (!didAnim) {
                // Only on API 19, and only when the activity is MainActivityApplication on a
                // tablet, the navigation pane's view is invalidated once per load.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    SlidingPaneFragment mSlidingMenu = null;
                    if (context != null && context instanceof MainActivityApplication) {
                        mSlidingMenu = (SlidingPaneFragment) ((MainActivityApplication) context).getFragmentManager()
                                .findFragmentById(R.id.navigation_pane);
                    }
                    if (mSlidingMenu != null && getResources().getBoolean(R.bool.is_tablet) && mSlidingMenu.getView() != null) {
                        mSlidingMenu.getView().invalidate();
                    }
                }
                didAnim = true;
            }
            // Called on every finished page, including ones that came after the first.
            setScreenShotReady();
        }
    };

    /**
     * Check the navigation method pressed in the WebView
     *
     * @param url to be intercepted
     * @return eventCode for the corresponding method if there is one.
     */
    private int interceptEvent(String url) {
        if (url.isEmpty() || url.equals("file:///android_asset/")) {
            return -1;
        } else if (url.startsWith("sptevent://")) { //the module integration event
            return 454545;
        } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("external://")) { //web links, including those with the "external://" pseudo-protocol prefix
            return 565656;
        } else if (url.startsWith("mailto:")) { //sendto action mail (mostly from the "mailto:" href prefix)
            return 676767;
        } else if (url.startsWith("tel:")) { //dialer action (mostly from the "tel:" href prefix)
            return 787878;
        } else { //all other cases
            return 898989;
        }
    }

    String sliderScript = "<script> "
               /* Helper function to create unique ids for the images*/
            + "var createId = function () { var ts = '' + (new Date()).getTime(); var rand = '' + (parseInt(Math.random() * 1000)); return 'id-' + ts + rand; }; "
               /*Lazy loading of images from data-images*/
            + "var EDTImage = function (imageDiv) { var src = imageDiv.getAttribute('data-src'); var width = imageDiv.getAttribute('data-width'); var height = imageDiv.getAttribute('data-height'); var images = imageDiv.getAttribute('data-images'); "
                /*Find correct image size*/
            + "if (images) { images = JSON.parse(images); var clientWidth = parseInt(imageDiv.clientWidth * window.devicePixelRatio); for (var i=0; i<images.length; i++) { var img = images[i]; if (img.width > clientWidth) { src = img.url; width = img.width; height = img.height; break; } } } "
            + "var realHeight = (imageDiv.clientWidth/width) * height; imageDiv.style.height = realHeight; imageDiv.firstChild.style.marginTop = ((realHeight-imageDiv.firstChild.clientHeight)/2) + 'px'; "
            + "var img = new Image(); img.onload = function (e) { var imgEl = document.createElement('img'); imgEl.setAttribute('src', src); imageDiv.removeChild(imageDiv.firstChild); imageDiv.appendChild(imgEl); }; img.src = src; }; "
            + "var imageDivs = document.querySelectorAll('.edt-image'); for (var i=0; i<imageDivs.length; i++) { EDTImage(imageDivs[i]); } "
            + ";(function () { 'use strict'; var THRESHOLD = 25; "
            + "this.Slider = function Slider(elem, opts) { this.images = opts.images; this.docWidth = elem.clientWidth; this.imgContainer = elem.querySelector('#slider_img_container'); this.position = 0; this.startX = 0; this.startY = 0; this.containerX = 0; "
            + "this.imgContainer.style.width = this.docWidth * 3 + \"px\"; this.imgHeight = this.docWidth * 0.6180339887; "
               /* Bootstrap images container */
            + "if (this.images.length > 2) { this.preloadImages.call(this, [this.images.length-1, 0 ,1]);  this.imgContainer.innerHTML = this.createImageDiv.call(this, this.images[this.images.length-1], this.images.length-1) +       this.createImageDiv.call(this, this.images[0], 0) +       this.createImageDiv.call(this, this.images[1], 1); } "
            + "else if (this.images.length === 2) { this.preloadImages.call(this, [1, 0]); this.imgContainer.innerHTML = this.createImageDiv.call(this, this.images[this.images.length-1], this.images.length-1) +       this.createImageDiv.call(this, this.images[0], 0) +      this.createImageDiv.call(this, this.images[this.images.length-1], this.images.length-1); } "
            + "else if (this.images.length === 1) { this.preloadImages.call(this, [0]); this.imgContainer.innerHTML = this.createImageDiv.call(this, this.images[this.images.length-1], this.images.length-1); } "
            + "var touchsurface = elem; this.imgContainer.style.height = this.imgHeight + \"px\"; "
               /* If there are more than one image, move them and center the slider */
            + "if (this.images.length > 1) { this.imgContainer.style.marginLeft = -this.docWidth + \"px\";  touchsurface.addEventListener('touchstart', this.touchstart.bind(this), false); touchsurface.addEventListener('touchmove', this.touchmove.bind(this), false); touchsurface.addEventListener('touchend', this.touchend.bind(this), false); }  "
               /* Create the indicator of how many images & the active image that is present */
            + "this.dotsContainer = elem.querySelector('#slider_dots'); for (var i = 0; i < this.images.length; i++) { var active = (i === 0 ? \"active\" : \"\"); this.dotsContainer.innerHTML += '<div class=\"' + active + '\"></div>'; } }; "
               /* Set on click listener if we have a target attached to the image */
            + "this.Slider.prototype.createImageDiv = function createImageDiv(img, id) {  var onClick = \"\"; if (!this.isEmptyObject.call(this, img.target)) { onClick = 'onclick=\"Slider.prototype.followLink(\\'sptevent:\\/\\/module.event?id=' + img.target.value.id + '\\');\"'; } "
            + "return '<div id=\"' + id + '\" ' + onClick + ' style=\"background:url(' + img.src.src + ') no-repeat center center; background-size: contain; height: 100%; width:' + this.docWidth + 'px; display: inline-block;\"></div>'; }; "
            + "this.Slider.prototype.isEmptyObject = function isEmptyObject(object) { for (var i in object) { return false; } return true; }; "
            + "this.Slider.prototype.removeImageDiv = function removeImageDiv(pos) { var childs = this.imgContainer.getElementsByTagName('div'); childs[pos].parentNode.removeChild(childs[pos]); }; "
            + "this.Slider.prototype.followLink = function followLink(url) { window.location.href = url; }; "
               /* Preload the given images from the images array*/
            + "this.Slider.prototype.preloadImages = function preloadImages(args) { for (var i = 0; i < args.length; i++) { if (!(this.images[args[i]].src instanceof HTMLImageElement)) {  "
            + "var src = this.images[args[i]].src; this.images[args[i]].src = new Image();  var currImg = this.images[args[i]].src;  currImg.src = src;  currImg.id = args[i]; "
            + "if( !currImg.complete ) {  var that = this;  currImg.onload = function () {  that.imgCallback.call(that, this);  };  } else {  this.imgCallback.call(this, currImg);  } "
            + "} else {  this.imgCallback.call(this, this.images[args[i]].src); } } }; "
            + "this.Slider.prototype.imgCallback = function imgCallback(img) { var el = this.imgContainer.querySelector('#\\\\3' + img.id); if (el) {  } }; "
               /* This method gets called in order to start the animation on the slider*/
            + "this.Slider.prototype.startAnimation = function startAnimation(marginLeft) { if (this.isAnimating) { return; } this.isAnimating = true; "
               /* Check for existing property in CSSOM, if not create it */
            + "var styleEl = document.getElementsByTagName('style')[0]; var styleSheet = styleEl.sheet; var hasAnimProp = false; for ( var i = 0; i < styleSheet.rules; i++) { if(styleSheet.rules[i].selectorText === '.anim') {  hasAnimProp = true; } } "
            + "if (!hasAnimProp) { var styleEl = document.getElementsByTagName('style')[0],  styleSheet; styleSheet = styleEl.sheet;  var rules = [  ['.anim',  [ \"transition\", \"250ms\" ],  [ \"margin-left\", marginLeft + \"px\", true ]  ] ]; "
            + "for (var i = 0, rl = rules.length; i < rl; i++) {  var j = 1;  var rule = rules[i];  var selector = rules[i][0];  var propStr = '';   if (Object.prototype.toString.call(rule[1][0]) === '[object Array]') {  rule = rule[1];  j = 0;  } "
            + "for (var pl = rule.length; j < pl; j++) {  var prop = rule[j];  propStr += prop[0] + ':' + prop[1] + (prop[2] ? ' !important' : '') + ';\\n';  }   styleSheet.insertRule(selector + '{' + propStr + '}', styleSheet.cssRules.length); } } "
            + "this.imgContainer.className = this.imgContainer.className + \"anim \"; };  "
               /* This method is called after each animation to update positions or adjust images. Pos represents whether to start animation, moving the slider by -1/0/+1 images*/
            + "this.Slider.prototype.moveTo = function moveTo(pos) { var dotsChilds = this.dotsContainer.children; for (var i = 0; i < dotsChilds.length; i++) {  if (dotsChilds[i].className == \"active\") {  dotsChilds[i].className = \"\"; } } this.dotsContainer.children[this.position].className = \"active\"; switch(pos) { "
            + "case 0:  if (this.position <= 0) {  this.position = this.images.length -1;  } else {  this.position--;  }  var nextItem = (this.position-1 < 0 ? this.images.length -1 : this.position -1);  this.preloadImages.call(this, [nextItem]);  this.startAnimation.call(this, 0);  var that = this;  setTimeout(function() {  that.moveTo.call(that, 1);  that.imgContainer.className = \"\";  that.imgContainer.innerHTML = that.createImageDiv.call(that, that.images[nextItem], nextItem) + that.imgContainer.innerHTML;  that.removeImageDiv.call(that, 3);  that.isAnimating = false;  }, 250);   break; "
            + "case 1:  if(this.isAnimating) {  this.imgContainer.style.marginLeft = -this.docWidth + \"px\";  } else {  var mLeft = -this.docWidth;  this.startAnimation.call(this, mLeft);  var that = this;  setTimeout(function() {  that.imgContainer.className = \"\";  that.moveTo.call(that, 1);  that.isAnimating = false;  }, 250);  }  break; "
            + "case 2:  if(this.position >= this.images.length -1) {  this.position = 0;  } else {  this.position++;  }   var nextItem = (this.position + 1 > this.images.length-1 ? 0 : this.position + 1);  this.preloadImages.call(this, [nextItem]);  this.imgContainer.innerHTML += this.createImageDiv.call(this, this.images[nextItem], nextItem);  var mLeft = parseInt(this.imgContainer.style.marginLeft);  this.startAnimation.call(this, -this.docWidth + (mLeft - this.docWidth - mLeft));  var that = this;  setTimeout(function() {  that.moveTo.call(that, 1);  that.removeImageDiv.call(that, 0);  that.imgContainer.className = \"\";  that.isAnimating = false;  }, 250);  break; } }; "
            + "this.Slider.prototype.isClick = { isTouch: true, start: function() { var that = this; setTimeout (function() {  that.isTouch = false; }, 70); } }; "
               /* Initialization of the touchevents and viewport scaling */
            + "this.Slider.prototype.touchstart = function touchstart(e) { if (this.isAnimating){ return; } e.preventDefault(); this.isClick.isTouch = true; this.isClick.start(); this.startX = e.changedTouches[0].pageX; this.startY = e.changedTouches[0].pageY; this.containerX = this.imgContainer.currentStyle || window.getComputedStyle(this.imgContainer); this.containerX = parseFloat(this.containerX.marginLeft); }; "
               /* Move the container in the horizontal direction according to the delta of movement of the first touch */
            + "this.Slider.prototype.touchmove = function touchmove(e) { if (this.isAnimating){ return; } e.preventDefault();  var movementX = this.containerX + (e.touches[0].clientX - this.startX); this.imgContainer.style.marginLeft = movementX + \"px\"; }; "
               /* Swipe right, swipe left or tap, depending on THRESHOLD */
            + "this.Slider.prototype.touchend = function touchend(e) { if (this.isAnimating){ return; } e.preventDefault();  var x = e.changedTouches[0].clientX; if (x > this.startX + THRESHOLD) { this.moveTo.call(this, 0); } else if (x < this.startX - THRESHOLD) { this.moveTo.call(this, 2); } else { this.moveTo.call(this, 1); if (null != e.target.onclick && this.isClick.isTouch) {  e.target.onclick(); } } }; "
            + "}).call(this); "
            + "var touchsurface = document.querySelectorAll('#slider_touchsurface'); for (var i = 0; i < touchsurface.length; i++) { var img_gallery = touchsurface[i].querySelector('#slider_img_container'); var images = img_gallery.getAttribute('data-images').replace('\\\\', ''); console.log('images: \\n' + images); console.log('images json: \\n' + JSON.parse(images)); new Slider(touchsurface[i], { images: JSON.parse(images) }); } </script> ";

    /**
     * Shows the page's full-screen view, for example a video, inside the video frame. While it is
     * up, the WebView, the action bar and, on tablets, the navigation pane are hidden;
     * onHideCustomView undoes each of these.
     */
    private class MyChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback){
            // Assumes the host activity is an AppCompatActivity; any other activity fails this
            // cast.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            SlidingPaneFragment mSlidingMenu = (SlidingPaneFragment) getActivity().getFragmentManager().
                    findFragmentById(R.id.navigation_pane);
            if (mSlidingMenu != null && getResources().getBoolean(R.bool.is_tablet) && mSlidingMenu.getView() != null) {
                mSlidingMenu.getView().setVisibility(View.GONE);
            }
            // Callback and view are stored before the views change, because onHideCustomView and
            // onBackPressed depend on them.
            mCustomViewCallback = callback;
            frameLayoutVideoTarget.addView(view);
            // The frame joins the container only now, after the view is inside it, and
            // bringToFront below puts it above the WebView and the wheel.
            flContainer.addView(frameLayoutVideoTarget);
            mCustomView = view;
            mWebview.setVisibility(View.GONE);
            frameLayoutVideoTarget.setVisibility(View.VISIBLE);
            frameLayoutVideoTarget.bringToFront();

            hideSystemUI();
        }

        private void hideSystemUI(){
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            // Window flags are ORed in, so other flags stay set; keep-screen-on stops the display
            // sleeping during playback.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            // The layout and hide-navigation system UI flags exist from API 16; older devices get
            // only the window flags set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                getActivity().getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
            }
        }

        private void showSystemUI(){
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            // Only the two flags set by hideSystemUI are cleared; the rest of the window flags are
            // kept.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            // The tablet navigation pane hidden in onShowCustomView is shown again here.
            SlidingPaneFragment mSlidingMenu = (SlidingPaneFragment) getActivity().getFragmentManager().
                    findFragmentById(R.id.navigation_pane);
            if (mSlidingMenu != null && getResources().getBoolean(R.bool.is_tablet) && mSlidingMenu.getView() != null) {
                mSlidingMenu.getView().setVisibility(View.VISIBLE);
            }
            // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every system UI flag set in
            // hideSystemUI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            // Returns when no custom view is shown or the fragment is detached, so a second call
            // does nothing.
            if (mCustomView == null || getActivity() == null) {
                return;
            }
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            showSystemUI();
            mCustomView.setVisibility(View.GONE);
            frameLayoutVideoTarget.removeView(mCustomView);
            mCustomView = null;
            frameLayoutVideoTarget.setVisibility(View.GONE);
            flContainer.removeView(frameLayoutVideoTarget);
            // The WebView is told only after the view and frame are removed, and the page is shown
            // again last.
            mCustomViewCallback.onCustomViewHidden();
            mWebview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // With a full-screen view up, back closes it and is reported as handled; only then does
        // back reach the base class.
        if (mCustomView != null) {
            mChromeClient.onHideCustomView();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Pauses the WebView's work while the fragment is not in front; the null check covers a
        // pause before any view was built.
        if (mWebview != null) {
            mWebview.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that the next finished page runs the KitKat step in onPageFinished again.
        didAnim = false;
        mWebview.onResume();
    }

    @Override
    public void onDestroy(){
        // A retained instance is destroyed only when the fragment really goes, not on activity
        // recreation, so the WebView lasts across configuration changes and is released here.
        if (mWebview!=null) {
            mWebview.destroy();
        }
        super.onDestroy();
    }
}
