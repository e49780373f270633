/*
 * Shows a list of entries, each with a title, image and text, read either from the module JSON
 * array named by getEntriesKey or from Parse rows, and opens a tapped entry as an HTML page in a
 * TopicContentFragment. onCreateView builds the ListView once. Each onRedrawView overload turns
 * its source into MrCapEntry objects for setUpAdapter, which stores them in entries and builds a
 * new adapter whose row ids are the entries' indexes. The click listener maps a row's id back into
 * entries, so the two must be replaced together.
 */
package com.jalvora.id_270760132013458521.modules.mrcap.serviceprogram;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.mListview.MListViewArrayAdapter;
import com.jalvora.id_270760132013458521.modules.mListview.MlistItems;
import com.jalvora.id_270760132013458521.modules.mTopics.TopicContentFragment;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the Mr Cap service program entries (title, image, text) and shows a tapped
 * entry in a topic content page. The entries come from the module JSON's "service" array or from
 * the Parse rows.
 */
public class MMrCapServiceProgram extends MainFragment {

    JsonHelper.DesignHelper designHelper;
    LinearLayout ll;
    ListView mListView;
    MListViewArrayAdapter adapter;
    /**
     * The entries in the order read. A row's id is its entry's index here, because the adapter
     * sorts its rows.
     */
    ArrayList<MrCapEntry> entries = new ArrayList<>();

    /**
     * Key of the entries array in the module JSON.
     */
    protected String getEntriesKey() {
        // Subclasses override this to read another array, such as "offer"; the Parse overload does
        // not use it.
        return "service";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The design is read once here and used by onCreateView and by every adapter built later.
        designHelper = super.getLayoutHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built once; a later call detaches the kept layout from its old parent.
        if (ll == null) {
            if (!isSwipeTabs()) {
                // Outside swipe tabs the fragment is retained, so ll, the list and its adapter
                // survive a re-created activity and the else branch reuses them.
                setRetainInstance(true);
            }
            ll = new LinearLayout(getActivity());
            ll.setId(ViewId.generateViewId());
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListView = new ListView(getActivity());
            mListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // List background from the design, with a 1 px divider in the detail colour between
            // rows.
            mListView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));
            mListView.setDivider(new ColorDrawable(Color.parseColor(designHelper.getContent().getColors().getDetail())));
            mListView.setDividerHeight(1);
            mListView.setOnItemClickListener(onClickList);
            ll.addView(mListView);
        } else {
            ViewGroup parent = (ViewGroup) ll.getParent();
            if (parent != null) {
                parent.removeView(ll);
            }
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return ll;
    }

    /**
     * Shows the tapped entry: its title as a heading, its image, then its text.
     */
    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // For entries read as A, B, C the ids are "0", "1", "2"; if B is shown at position 0,
            // its id "1" still picks entries.get(1), which is B.
            MrCapEntry entry = entries.get(Integer.parseInt(adapter.getItem(position).getId()));
            String html = "<h1>" + entry.title + "</h1>";
            // An entry without an image gets no img tag at all, rather than an empty src.
            if (!entry.image.isEmpty()) {
                html += "<img src=\"" + entry.image + "\"/>";
            }
            html += entry.text;
            switchFragmentInContainer(TopicContentFragment.newInstance(entry.title, html), "serviceStuff", true);
        }
    };

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        ArrayList<MrCapEntry> list = new ArrayList<>();
        try {
            JSONArray jsEntries = moduleData.getModuleClasses().getJSONArray(getEntriesKey());
            for (int i = 0; i < jsEntries.length(); i++) {
                JSONObject jsEntry = jsEntries.getJSONObject(i);
                // optString yields "" for a missing key, so absent fields never fail the loop.
                list.add(new MrCapEntry(jsEntry.optString("title"), jsEntry.optString("image"), jsEntry.optString("text")));
            }
        } catch (JSONException e) {
            // On bad JSON (no such array, or an item that is not an object) nothing is replaced
            // and the list keeps what it showed.
            e.printStackTrace();
            return;
        }
        setUpAdapter(list);
    }

    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        // A null list leaves the current entries and adapter in place; an empty one clears the
        // list.
        if (parseObjects == null) {
            return;
        }
        ArrayList<MrCapEntry> list = new ArrayList<>();
        for (ParseObject parseObject : parseObjects) {
            list.add(new MrCapEntry(parseObject.getString("title"), parseObject.getString("image"), parseObject.getString("text")));
        }
        setUpAdapter(list);
    }

    private void setUpAdapter(ArrayList<MrCapEntry> list) {
        // entries is set before the adapter is built, so the ids given to rows index this list.
        entries = list;
        ArrayList<MlistItems> mlistItems = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // The subtitle stays "" and the index becomes the row id read back in onItemClick.
            mlistItems.add(new MlistItems(list.get(i).title, "", list.get(i).image, String.valueOf(i)));
        }
        adapter = new MListViewArrayAdapter(getActivity(), mlistItems, getAppId(), designHelper);
        // Needs mListView, so a redraw must come after onCreateView has built the views.
        mListView.setAdapter(adapter);
        setScreenShotReady();
    }

    /**
     * One entry; a missing field is "".
     */
    static class MrCapEntry {
        final String title;
        final String image;
        final String text;

        /**
         * A null, such as a ParseObject returns for a missing field, becomes "", so onItemClick
         * can call isEmpty and concatenate without checks.
         */
        MrCapEntry(String title, String image, String text) {
            this.title = title == null ? "" : title;
            this.image = image == null ? "" : image;
            this.text = text == null ? "" : text;
        }
    }
}
