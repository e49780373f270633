package com.jalvora.id_270760132013458521.modules.mRSSFeed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.graphics.LoadingView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.mTopics.TopicContentFragment;
import com.parse.ParseObject;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that fetches the module's RSS feed ("content"[0].url in the module JSON, "url" in the
 * Parse row) through the activity's simple download, lists its items and shows a tapped item's
 * description in a topic content page, with a link to the item that opens in the browser.
 */
public class MRSSFeed extends MainFragment {

    JsonHelper.DesignHelper designHelper;
    FrameLayout flContainer;
    ListView mListView;
    ProgressWheel progressBarLoading;
    MRSSFeedAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        designHelper = super.getLayoutHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built once; a later call detaches the kept container from its old parent.
        if (flContainer == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            flContainer = new FrameLayout(getActivity());
            flContainer.setId(ViewId.generateViewId());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            flContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));

            mListView = new ListView(getActivity());
            mListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListView.setDivider(new ColorDrawable(Color.parseColor(designHelper.getContent().getColors().getDetail())));
            mListView.setDividerHeight(1);
            mListView.setOnItemClickListener(onClickList);
            flContainer.addView(mListView);

            progressBarLoading = LoadingView.getLoadingView(getActivity(), Color.parseColor(designHelper.getContent().getColors().getTopbar_background()));
            progressBarLoading.setVisibility(View.GONE);
            flContainer.addView(progressBarLoading);
        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    /**
     * Shows the tapped item's title, date and description, followed by its link when it has one.
     */
    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            MRSSFeedItem item = adapter.getItem(position);
            String html = "<h1>" + TextUtils.htmlEncode(item.getTitle()) + "</h1>"
                    + "<h4>" + TextUtils.htmlEncode(item.getDate()) + "</h4>"
                    + item.getDescription();
            // The page's WebView has no WebViewClient, so the link is handed to the browser.
            if (!item.getLink().isEmpty()) {
                html += "<p><a href=\"" + TextUtils.htmlEncode(item.getLink()) + "\">"
                        + getString(R.string.mrssfeed_open_link) + "</a></p>";
            }
            switchFragmentInContainer(TopicContentFragment.newInstance(item.getTitle(), html), "serviceStuff", true);
        }
    };

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        try {
            loadFeed(moduleData.getModuleClasses().getJSONArray("content").getJSONObject(0).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the feed URL from the first row. Nothing happens without rows.
     */
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        if (parseObjects == null || parseObjects.isEmpty()) {
            return;
        }
        loadFeed(parseObjects.get(0).getString("url"));
    }

    /**
     * Starts the download of the feed; the answer comes back in onSimpleDownloadCallBack.
     */
    private void loadFeed(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        progressBarLoading.setVisibility(View.VISIBLE);
        startSimpleDownload(url, getTag());
    }

    @Override
    public void onSimpleDownloadCallBack(String[] result) {
        progressBarLoading.setVisibility(View.GONE);
        ArrayList<MRSSFeedItem> items = null;
        // A failed download gives a null result.
        if (result != null && result.length > 0 && result[0] != null) {
            try {
                items = parseFeed(result[0]);
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
        if (items == null) {
            Toast.makeText(getActivity(), getString(R.string.mrssfeed_load_failed), Toast.LENGTH_LONG).show();
            return;
        }
        adapter = new MRSSFeedAdapter(getActivity(), items, designHelper.getContent());
        mListView.setAdapter(adapter);
        setScreenShotReady();
    }

    /**
     * Reads the feed's item elements in order. Of each item the title, pubDate, description and
     * link children are read; a missing one stays "" and other children are skipped.
     */
    static ArrayList<MRSSFeedItem> parseFeed(String xml) throws XmlPullParserException, IOException {
        ArrayList<MRSSFeedItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        boolean inItem = false;
        String title = "", date = "", description = "", link = "";
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item")) {
                    inItem = true;
                    title = "";
                    date = "";
                    description = "";
                    link = "";
                } else if (inItem) {
                    // nextText leaves the parser on the element's end tag.
                    if (name.equals("title")) {
                        title = parser.nextText().trim();
                    } else if (name.equals("pubDate")) {
                        date = parser.nextText().trim();
                    } else if (name.equals("description")) {
                        description = parser.nextText().trim();
                    } else if (name.equals("link")) {
                        link = parser.nextText().trim();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                items.add(new MRSSFeedItem(title, date, description, link));
                inItem = false;
            }
            eventType = parser.next();
        }
        return items;
    }
}
