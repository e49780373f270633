/*
 * Shows a scrollable list of entries, each with a title, description and icon, and opens the
 * module an entry points to when it is tapped. One of two onRedrawView overloads receives the
 * data, either a JSON object or a list of Parse records. Each overload converts the data through
 * getListItems into ListItem objects, flattens them into MlistItems rows and hands the rows to
 * MListViewArrayAdapter through setUpAdapter. While doing so it fills idContentHM, mapping each
 * module target id to its module type, and the click listener later reads that map to open the
 * module. The list view is built once in onCreateView and reused when the view is recreated, and
 * the scroll position is kept in index and topPos so it can be restored.
 */
package com.jalvora.id_270760132013458521.modules.mListview;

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
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MListView extends MainFragment {

    /**
     * Design settings from the parent fragment. They are set in onCreate and refreshed from
     * getLayoutHelper on each redraw, and onCreateView reads the divider color from them, so
     * onCreate must run first.
     */
    JsonHelper.DesignHelper jsonHelper;
    /**
     * Root container returned by onCreateView. A non-null value means the views already exist, so
     * they are only detached from their old parent and reused.
     */
    LinearLayout ll;
    ListView mListView;
    /**
     * Replaced by setUpAdapter on each redraw; the click listener reads the tapped row's id from
     * it.
     */
    MListViewArrayAdapter adapter;
    // scroll position of the list
    int index = -1, topPos;
    /**
     * First visible row, used only to read its top offset so that a restore puts the row back at
     * the same partial scroll.
     */
    View childView;
    /**
     * Maps a target id to its module type string and is filled during a redraw for module entries
     * only. The click listener looks up the tapped id here, so an id that was never recorded gives
     * null content.
     */
    private HashMap<String, String> idContentHM = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cache the design helper now, because onCreateView reads the foreground color from it.
        jsonHelper = super.getLayoutHelper();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When the list was never created, the saved position is 0 and 0, which restores to the
        // top of the list.
        if (mListView != null) {
            index = mListView.getFirstVisiblePosition();
            childView = mListView.getChildAt(0);
            // getTop of the first child is negative when the row is partly scrolled off the top,
            // for example -40 when 40 px are hidden. That value goes back unchanged to
            // setSelectionFromTop.
            topPos = (childView == null) ? 0 : childView.getTop();
        } else {
            index = 0;
            topPos = 0;
        }
        outState.putInt("index", index);
        outState.putInt("topPos", topPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ll == null) {
            // Retaining the instance keeps ll and the list alive across configuration changes, so
            // the reuse branch below can return them; swipe tabs do not retain.
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            ll = new LinearLayout(getActivity());
            ll.setId(ViewId.generateViewId());
            ll.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mListView = new ListView(getActivity());
            mListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ll.addView(mListView);

            // The divider is the foreground color with its HSV brightness scaled to 90%. For
            // example, white has a brightness of 1.0, which becomes 0.9, a light gray.
            int color = Color.parseColor(jsonHelper.getContent().getColors().getForeground());
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.9f;
            color = Color.HSVToColor(hsv);
            mListView.setDivider(new ColorDrawable(color));
            mListView.setDividerHeight(1);
            mListView.setOnItemClickListener(onClickList);
            // The saved position is read only when the views are first built; for a reused ll the
            // fields already hold the position.
            if (savedInstanceState != null) {
                index = savedInstanceState.getInt("index");
                topPos = savedInstanceState.getInt("topPos");
            }

        } else {
            // A view can have only one parent, so the reused ll is removed from its old container
            // before it is returned again.
            ViewGroup parent = (ViewGroup) ll.getParent();
            if (parent != null) {
                parent.removeView(ll);
            }
        }
        // -1 is the starting value and means no position was ever stored; any other value scrolls
        // back to the saved row and offset.
        if (index != -1) {
            mListView.setSelectionFromTop(index, topPos);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return ll;
    }

    /**
     * Each redraw builds a new adapter over the given rows, and the adapter sorts those rows by
     * title in its constructor.
     */
    private void setUpAdapter(ArrayList<MlistItems> mlistItems) {
        adapter = new MListViewArrayAdapter(getActivity(), mlistItems, getAppId(), jsonHelper);
        mListView.setAdapter(adapter);
    }

    /**
     * Looks up the tapped row's id and starts a download when ModuleHandler has no data for it. It
     * then stores the scroll position and swaps in the target's fragment through
     * switchFragmentInContainer, using the id and its module type from idContentHM.
     */
    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            APSModuleClasses data = ModuleHandler.getModule(getActivity(), adapter.getItem(pos).getId(), getAppId());
            String id, content = null;
            id = adapter.getItem(pos).getId();
            content = idContentHM.get(id);
            // Rows without a target value carry an empty id, so tapping them does nothing further.
            if (id == null || id.isEmpty()) {
                return;
            }
            if (data == null) {
                startModuleDownload(new String[]{id}, new String[]{content});
            }
            ModulesList mList = new ModulesList();
            mList.getModuleForKey(content).getClassName();
            // remember the scroll position before switching fragments
            index = mListView.getFirstVisiblePosition();
            childView = mListView.getChildAt(0);
            topPos = (childView == null) ? 0 : childView.getTop();
            switchFragmentInContainer(id, content);
        }
    };

    /**
     * Reads the "list" array of the given object. Each entry needs string fields name, description
     * and icon; if one is missing, getString throws JSONException and the whole parse fails, so
     * the caller gets no list.
     */
    private ArrayList<ListItem> getListItems(JSONObject entryClass) throws JSONException {
        JSONArray jsListItems = entryClass.getJSONArray("list");
        ArrayList<ListItem> listItems = new ArrayList<>();
        for (int i = 0; i < jsListItems.length(); i++) {
            JSONObject currentObj = jsListItems.getJSONObject(i);

            // An entry gets a Target only when "target" is an object whose "value" is also an
            // object. A missing target, or one that is a plain string, leaves the item's target
            // null.
            boolean hasTarget = currentObj.has("target")
                    && currentObj.get("target") instanceof JSONObject
                    && currentObj.getJSONObject("target").has("value")
                    && currentObj.getJSONObject("target").get("value") instanceof JSONObject;

            if (!hasTarget) {
                ListItem listItem = new ListItem(
                        currentObj.getString("name"),
                        currentObj.getString("description"),
                        currentObj.getString("icon"), null
                );
                listItems.add(listItem);
            } else {
                JSONObject targetData = currentObj.getJSONObject("target");
                JSONObject targetValueData = targetData.getJSONObject("value");

                TargetValue targetValue = null;
                if (targetValueData != null) {
                    targetValue = new TargetValue(
                            targetValueData.getString("mod_type"),
                            targetValueData.getString("name"),
                            targetValueData.getString("id")
                    );
                }
                // The target's "type" string later decides whether the entry opens a module;
                // "mod_type", "name" and "id" come from the nested value.
                Target target = new Target(targetData.getString("type"), targetValue);

                ListItem listItem = new ListItem(
                        currentObj.getString("name"),
                        currentObj.getString("description"),
                        currentObj.getString("icon"), target
                );
                listItems.add(listItem);
            }

        }
        Collections.sort(listItems);
        return listItems;
    }

    /**
     * Same conversion for Parse records, where the target and its value arrive as maps. A value
     * that is not a HashMap leaves targetValue null, so the row later gets an empty id.
     */
    private ArrayList<ListItem> getListItems(List<ParseObject> parseObjects) {
        ArrayList<ListItem> listItems = new ArrayList<>();

        for (ParseObject parseObject : parseObjects) {
            HashMap<String, ?> hashMapTarget = (HashMap<String, ?>) parseObject.getMap("target");
            HashMap<String, String> hashMapTargetValue = null;
            if (hashMapTarget.get("value") instanceof HashMap) {
                hashMapTargetValue = (HashMap<String, String>) hashMapTarget.get("value");
            }

            TargetValue targetValue = null;
            if (hashMapTargetValue != null) {
                targetValue = new TargetValue(
                        hashMapTargetValue.get("mod_type"),
                        hashMapTargetValue.get("name"),
                        hashMapTargetValue.get("id")
                );
            }
            Target target = new Target((String) hashMapTarget.get("type"), targetValue);

            ListItem listItem = new ListItem(
                    parseObject.getString("name"),
                    parseObject.getString("description"),
                    parseObject.getString("icon"), target
            );
            listItems.add(listItem);
        }

        Collections.sort(listItems);
        return listItems;
    }

    @Override
    public void onRedrawView(String modJsonPrefs, List<ParseObject> parseObjects) {
        // Nothing is redrawn when either argument is null or the record list is empty, so the
        // existing adapter stays in place.
        if (modJsonPrefs == null || parseObjects == null)
            return;
        if (parseObjects.size() >= 1) {
            jsonHelper = getLayoutHelper();

            ArrayList<ListItem> listItems = getListItems(parseObjects);
            ArrayList<MlistItems> mlistItems = new ArrayList<>();
            ArrayList<String> idList = new ArrayList<>();
            ArrayList<String> contentList = new ArrayList<>();
            ModulesList modulesList = new ModulesList();
            for (ListItem item : listItems) {
                // An empty id marks a row with no target value, and the click listener ignores
                // such rows.
                String id = "";
                if (item.getTarget().getValue() != null) {
                    id = item.getTarget().getValue().getId();
                }

                mlistItems.add(new MlistItems(
                        item.getName(),
                        item.getDescription(),
                        item.getIcon(),
                        id
                ));

                String type = item.getTarget().getType();
                // Only targets whose type equals "module", in any letter case, are recorded for
                // navigation; the row itself has already been added above.
                if (type == null || !type.equalsIgnoreCase("module")) {
                    continue;
                }
                //checking for recursion
                if (item.getTarget().getValue() != null) {
                    String contentType = item.getTarget().getValue().getType();
                    idContentHM.put(item.getTarget().getValue().getId(), contentType);

                    if (!item.getTarget().getValue().getId().equals(this.getTag())) {
                        idList.add(item.getTarget().getValue().getId());
                        contentList.add(modulesList.getModuleForKey(contentType).getClassName());
                    }
                }
            }

            setUpAdapter(mlistItems);
            setScreenShotReady();
        }

    }

    /**
     * JSON variant of the redraw. A JSON error is printed and leaves the current list as it is.
     * Unlike the Parse variant, an item's target may be null here, so each access checks for it
     * first.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        jsonHelper = getLayoutHelper();

        ArrayList<ListItem> listItems = null;
        try {
            listItems = getListItems(moduleData.getModuleClasses());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (listItems == null) {
            return;
        }


        ArrayList<MlistItems> mlistItems = new ArrayList<>();

        for (ListItem item : listItems) {
            String id = "";
            if (item.getTarget() != null) {
                if (item.getTarget().getValue() != null) {
                    id = item.getTarget().getValue().getId();
                }
            }

            mlistItems.add(new MlistItems(
                    item.getName(),
                    item.getDescription(),
                    item.getIcon(),
                    id
            ));

            // A null target leaves type null, and the check below treats that like a non-module
            // entry.
            String type = null;
            if (item.getTarget() != null) {
                type = item.getTarget().getType();
            }

            if (type == null || !type.equalsIgnoreCase("module")) {
                continue;
            }
            //checking for recursion
            if (item.getTarget().getValue() != null) {
                String contentType = item.getTarget().getValue().getType();
                idContentHM.put(item.getTarget().getValue().getId(), contentType);

                if (!item.getTarget().getValue().getId().equals(this.getTag())) {
                }
            }
        }
        setUpAdapter(mlistItems);
        setScreenShotReady();

    }

    /**
     * Nested "value" of a target, holding a module type, name and id. getType returns the module
     * type, not the Target's own type.
     */
    private class TargetValue {
        String modType;
        String name;
        String id;

        private TargetValue(String modType, String name, String id) {
            this.modType = modType;
            this.name = name;
            this.id = id;
        }

        public String getType() {
            return modType;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Pairs the target kind string with its optional value; value is null when the source had no
     * object value.
     */
    private class Target {
        String type;
        TargetValue value;

        private Target(String type, TargetValue value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public TargetValue getValue() {
            return value;
        }
    }

    /**
     * One parsed entry before it is flattened into an MlistItems row. target can be null only for
     * JSON input, because the Parse path always builds one.
     */
    private class ListItem implements Comparable<ListItem> {
        String name;
        String description;
        String icon;
        Target target;

        private ListItem(String name, String description, String icon, Target target) {
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.target = target;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }

        public Target getTarget() {
            return target;
        }

        @Override
        public int compareTo(ListItem another) {
            String sAnother, sThis;
            sAnother = another.getName().toLowerCase().substring(0, 0);
            sThis = getName().toLowerCase().substring(0, 0);
            return sAnother.compareTo(sThis);
        }
    }
}
