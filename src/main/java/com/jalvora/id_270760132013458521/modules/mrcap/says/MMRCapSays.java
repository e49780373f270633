/*
 * Shows the items in a ListView built in code and fills it from either onRedrawView overload:
 * Parse objects or the module's "newsitem" JSON entries. Both overloads build list items, sort
 * them newest first and pass them to setUpAdapter, which creates a new MCapSaysListAdapter each
 * time. setUpAdapter uses mListView, which is created in onCreateView, so a redraw works only
 * after the view has been created. Tapping a row builds HTML from the item's title, image and
 * content and opens it in a TopicContentFragment. The instance is retained, so the layout and
 * adapter survive configuration changes and are rebuilt only when the activity changes.
 */
package com.jalvora.id_270760132013458521.modules.mrcap.says;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.modules.mTopics.TopicContentFragment;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMRCapSays extends MainFragment {

    /**
     * The current adapter, replaced on every redraw; its item list is used to rebuild the list
     * after the activity changes.
     */
    MCapSaysListAdapter adapter;
    ListView mListView;
    /**
     * The root view returned by onCreateView, which holds only the ListView.
     */
    LinearLayout ll;
    /**
     * Colours and fonts, read in onCreate and read again on each redraw before a new adapter is
     * built.
     */
    JsonHelper.Content designHelper;


    //----------------------------------------------------------------------------------------------------------------- Click Listener
    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // getItem returns the item from the adapter's list at the tapped position.
            MMrCapSaysListItems item = (MMrCapSaysListItems) adapterView.getAdapter().getItem(position);
            TopicContentFragment f = new TopicContentFragment();
            String html = item.getHtml();
            // Puts an h1 title and an img tag for the item's image URL ahead of the item's own
            // HTML.
            html = "<h1>" + item.getTitle() + "</h1>" + "<img src=\"" + item.getImageURL() + "\"/>" + html;
            Bundle args = new Bundle();
            args.putString("html", html);
            args.putString("title", item.getTitle());
            f.setArguments(args);
            // The new fragment gets the combined HTML and the title through its arguments.
            switchFragmentInContainer(f, "serviceStuff", true);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so onCreateView can use the background colour for the list.
        designHelper = super.getLayoutHelper().getContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, so ll survives a recreation of the view and the else branch
        // reuses it in the same activity.
        this.setRetainInstance(true);
        // Create the layout container once for each activity, so that no view keeps a destroyed
        // activity as its context
        if(ll == null || ll.getContext() != getActivity()){
            // Every view is made with the current activity as its context, which the check above
            // compares against.
            ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            mListView = new ListView(getActivity());
            // remove dividers
            mListView.setDivider(null);
            // Uses the same design background colour that the rows' gradient starts from.
            mListView.setBackgroundColor(Color.parseColor(designHelper.getColors().getBackground()));
            mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            ll.addView(mListView);
            // The listener is set on each new ListView, because a new one is made whenever the
            // activity changes.
            mListView.setOnItemClickListener(onClickList);
            // A retained instance lists its items again, as no redraw follows a restore.
            if (adapter != null) {
                setUpAdapter(adapter.mListItems);
            }
        }else{
            // Remove view from parent, so there are no duplicates
            ViewGroup parent = (ViewGroup) ll.getParent();
            if (parent != null) {
                parent.removeView(ll);
            }
        }

        // The superclass's return value is not used; ll is always the view returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return ll;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRedrawView(String modJsonString,List<ParseObject> parseObject) {
        // Builds one item from each Parse row using its "title", "author" and "image" fields, its
        // creation time and the "html" entry of its "content" map.
        ArrayList<MMrCapSaysListItems> listItems = new ArrayList<MMrCapSaysListItems>();
        designHelper = getLayoutHelper().getContent();
        for (ParseObject parseObjectItem : parseObject) {
            HashMap<String, ?> hashMapContent = (HashMap<String, ?>) parseObjectItem.getMap("content");
            listItems.add(new MMrCapSaysListItems(parseObjectItem.getString("title"),
                    parseObjectItem.getString("author"),
                    parseObjectItem.getCreatedAt(),
                    parseObjectItem.getString("image"),
                    (String)hashMapContent.get("html")));
        }
        // The items sort newest first because of the item class's compareTo.
        Collections.sort(listItems); // sort by date

        setUpAdapter(listItems);
    }

    /**
     * The same list from the module's "newsitem" entries, whose "created_at" stands in for the
     * Parse rows' createdAt. An entry missing a key stops the list, which then keeps what it showed.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        ArrayList<MMrCapSaysListItems> listItems = new ArrayList<MMrCapSaysListItems>();
        designHelper = getLayoutHelper().getContent();
        try {
            // Reads a getJSONArray call that throws JSONException if "newsitem" is missing, which
            // ends the redraw in the catch block.
            JSONArray items = moduleData.getModuleClasses().getJSONArray("newsitem");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                listItems.add(new MMrCapSaysListItems(item.getString("title"), item.getString("author"),
                        Util.isoStringToDateInstance(item.getString("created_at")), item.getString("image"),
                        item.getJSONObject("content").getString("html")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Collections.sort(listItems); // sort by date

        setUpAdapter(listItems);
    }

    /**
     * Returns to the base fragment.
     */
    @Override
    public boolean onBackPressed() {
        android.app.FragmentManager manager = getActivity().getFragmentManager();
        // popBackStack with flags 0 pops every entry above the one named "base" and keeps that
        // entry.
        manager.popBackStack("base", 0);
        // Returns true to report that the back press was handled here.
        return true;
    }

    private void setUpAdapter(ArrayList<MMrCapSaysListItems> mlistItems){
        // A new adapter is made on each call, so the list always shows exactly the last list
        // passed in.
        adapter = new MCapSaysListAdapter(getActivity(), mlistItems, getAppId(),designHelper);
        mListView.setAdapter(adapter);
    }
}
