/*
 * Shows a list of messages for the topics the device is subscribed to, with a floating add button
 * that opens a popup for picking topics. Topics arrive through one of two redraw paths: Parse
 * objects, which lead to a ParseQuery on the installation's channels, or a JSON module class,
 * which leads to a download built from PushChannelHelper's channel list whose result returns
 * through onSimpleDownloadCallBack. Both paths fill mTopicContents and pass it to updateListView,
 * which swaps in a new list adapter. The view tree is built once in onCreateView and reused
 * afterwards, so that method must run before either redraw, because both use the list, the spinner
 * and the button it creates. Tapping a message saves the scroll position and opens a detail
 * fragment, and the saved position is restored when the view is recreated.
 */
package com.jalvora.id_270760132013458521.modules.mTopics;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.GenericAdapterCallBack;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.PushChannelHelper;
import com.jalvora.id_270760132013458521.application.util.QuerySubclasses;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.jalvora.id_270760132013458521.graphics.LoadingView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.melnykov.fab.FloatingActionButton;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GenericAdapterCallBack so the topic picker's adapter can ask this fragment to reload
 * messages.
 */
public class MTopics extends MainFragment implements GenericAdapterCallBack {

    MTopicsListAdapter adapter;
    /**
     * Topics offered in the picker popup, rebuilt on each redraw; while it is still null the popup
     * opens with only its close footer.
     */
    ArrayList<MTopicItems> arrayListTopicItems;
    ListView mListView;
    Context context;
    JsonHelper.DesignHelper designHelper;
    /**
     * Messages behind the main list, replaced by a fresh list for each result and handed straight
     * to a new adapter.
     */
    ArrayList<MTopicContent> mTopicContents;
    ProgressWheel progressBarLoading;
    FrameLayout flContainer;
    PopupWindow popupWindowTopics;
    private boolean didLaunchView = false;
    FloatingActionButton floatingActionButton;
    /**
     * Index of the first visible row, saved on item click; -1 means nothing has been saved, so no
     * scroll is restored.
     */
    int index = -1;
    View childView;
    /**
     * Pixel offset of that first row's top edge, paired with index for setSelectionFromTop.
     */
    int topPos;
    /**
     * Static, so every instance shares one helper; each first-time onCreateView replaces it with
     * one built for the current activity and app id.
     */
    static PushChannelHelper pushChannelHelper;

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // Kept because view construction and unit conversions below all need a context, so the
        // fragment must be attached before onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        designHelper = getLayoutHelper();

        // flContainer is null only on the first call. When the instance is retained (not in swipe
        // tabs) the fields survive recreation, so the same container is returned again and must
        // first be detached from its old parent, since a view can have only one parent.
        if (flContainer == null) {
            if (!isSwipeTabs())
                setRetainInstance(true);

            pushChannelHelper = new PushChannelHelper(getActivity(), getAppId());

            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListView = new ListView(context);
            // Prefixing "99" gives the title colour a fixed alpha of 0x99, so a title colour of
            // "#FF0000" becomes "#99FF0000"; this expects a six-digit colour, since an eight-digit
            // one would yield ten hex digits, which parseColor rejects.
            mListView.setDivider(new ColorDrawable(Color.parseColor("#99" + designHelper.getContent().getColors().getTitle().replace("#", ""))));
            mListView.setDividerHeight(Units.dpToPx(context, 2));
            mListView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));
            // On screens narrower than 700dp the list takes the full pixel width; wider screens
            // get a 700dp column centred by the gravity below, so a 1000dp-wide tablet shows a
            // 700dp list with margins on both sides.
            boolean isScreenSmall = (Units.actualWidthToDP(context, Units.getScreenSize(context).getX())) < 700;
            int listWidth;
            if (isScreenSmall) {
                listWidth = Units.getScreenSize(context).getX();
            } else {
                listWidth = Units.dpToPx(context, 700);
            }
            FrameLayout.LayoutParams layoutParamsList = new FrameLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParamsList.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            mListView.setLayoutParams(layoutParamsList);
            flContainer.addView(mListView);
            mListView.setOnItemClickListener(onClickList);

            // The spinner starts hidden and is shown only while a query runs.
            progressBarLoading = LoadingView.getLoadingView(context, Color.parseColor(designHelper.getContent().getColors().getTopbar_background()));
            flContainer.addView(progressBarLoading);
            progressBarLoading.setVisibility(View.GONE);

            floatingActionButton = new FloatingActionButton(context);
            // Kept invisible until a redraw styles the button and fades it in.
            floatingActionButton.setVisibility(View.INVISIBLE);
            flContainer.addView(floatingActionButton);
        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }

        // Restores the position saved when a message was opened, so returning from the detail view
        // lands where the user left.
        if (index != -1) {
            mListView.setSelectionFromTop(index, topPos);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        return flContainer;
    }

    @Override
    public void onRedrawView(String modJsonString, List<ParseObject> parseObject) {
        arrayListTopicItems = new ArrayList<>();
        designHelper = super.getLayoutHelper();
        if (parseObject != null && !parseObject.isEmpty()) {
            for (ParseObject item : parseObject) {
                arrayListTopicItems.add(new MTopicItems(item.getString("title"), item.getString("description"), item.getObjectId()));
            }

            queryTopicContent();
            List<String> subs = ParseInstallation.getCurrentInstallation().getList("channels");
            if (subs == null) {
                showPopUp();
            } else {
                // The picker opens when the only channel is "global" in any letter case:
                // ["global"] opens it, ["global", "topics_x_1"] does not, and an empty list passes
                // this test without opening it here.
                if (subs.size() < 2 && !subs.isEmpty() && subs.get(0).equalsIgnoreCase("global")) {
                    showPopUp();
                }
            }
            // Marked ready only after data arrived; with no topics this is skipped.
            setScreenShotReady();
        }
        // Floating Button Setup
        int buttonActionColor = Color.parseColor(designHelper.getContent().getColors().getButton_background());
        // The pressed and ripple colour is the button colour with its HSV value scaled to 80%; a
        // value of 1.0 becomes 0.8, a darker shade of the same hue.
        float[] hsv = new float[3];
        Color.colorToHSV(buttonActionColor, hsv);
        hsv[2] *= 0.8f; // value component
        buttonActionColor = Color.HSVToColor(hsv);
        floatingActionButton.setColorNormal(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        floatingActionButton.setColorPressed(buttonActionColor);
        floatingActionButton.setColorRipple(buttonActionColor);
        FrameLayout.LayoutParams returnButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ties the button to the list so the library can react to the list's scrolling.
        floatingActionButton.attachToListView(mListView);
        returnButtonParams.gravity = Gravity.END | Gravity.BOTTOM;
        int margin = Units.dpToPx(context, 25);
        // 25dp from the end edge and bottom; the top margin stays 0 since the gravity pins the
        // button to the bottom.
        returnButtonParams.setMargins(margin, 0, margin, margin);
        floatingActionButton.setLayoutParams(returnButtonParams);
        floatingActionButton.setImageDrawable(getAddButtonDrawable());
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp();
            }
        });
        // Starts fully transparent and fades to opaque over 200ms.
        floatingActionButton.setAlpha(0f);
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.animate().alpha(1f).setDuration(200).start();
        didLaunchView = true;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        try {

            initalizeTopics(moduleData.getModuleClasses());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner, then with any subscribed channels builds a query string for "messages"
     * filtered on "topic_id" in those channels and downloads it asynchronously, the answer
     * returning through onSimpleDownloadCallBack. With no channels it skips the network and clears
     * the list through readMessages(null).
     */
    private void queryTopicContentNew() {
        progressBarLoading.setVisibility(View.VISIBLE);

        // The cast requires getChannelList to return an ArrayList; any other List type would throw
        // ClassCastException here.
        ArrayList<String> subs = (ArrayList<String>) pushChannelHelper.getChannelList();

        if (!subs.isEmpty()) {

            String queryString = QuerySubclasses.formatQuery(getActivity(), "messages", getTag(), "topic_id", subs.toArray(new String[subs.size()]));

            startSimpleDownload(queryString, getTag());
        } else {
            try {
                readMessages(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onSimpleDownloadCallBack(String[] result) {
        // The spinner goes in every case. A null result (a failed download) is ignored, and the
        // list keeps whatever it showed before.
        progressBarLoading.setVisibility(View.GONE);
        if (result != null) {
            try {
                readMessages(result[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null payload means no subscribed topics: the list is cleared and the spinner hidden.
     * Otherwise the JSON must hold a "messages" array whose entries each have content.html, title,
     * image, author and push; a missing one throws, dropping the whole batch before the list is
     * touched.
     */
    private void readMessages(String json) throws JSONException {
        if (json == null) {
            if (adapter != null) {
                adapter.clear();
            }
            progressBarLoading.setVisibility(View.GONE);
        } else {
            JSONArray messages = new JSONObject(json).getJSONArray("messages");
            mTopicContents = new ArrayList<>();

            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String html = message.getJSONObject("content").getString("html");
                // Dates are optional: an absent or empty field leaves the date null, unlike the
                // Parse path, which falls back to the object's own timestamps.
                Date dateCreated = null;
                Date dateUpdated = null;

                if (message.has("created_at") && !message.getString("created_at").isEmpty()) {
                    dateCreated = Util.isoStringToDateInstance(message.getString("created_at"));
                }
                if (message.has("updated_at") && !message.getString("updated_at").isEmpty()) {
                    dateUpdated = Util.isoStringToDateInstance(message.getString("updated_at"));
                }

                mTopicContents.add(new MTopicContent(message.getString("title"), message.getString("image"), message.getString("author"),
                        message.getBoolean("push"), html, dateCreated, dateUpdated));

            }

            // Unlike the Parse path, no sort happens here, so rows keep the order of the
            // downloaded array.
            if (!mTopicContents.isEmpty()) {
                updateListView();
            } else {
                if (adapter != null) {
                    adapter.clear();
                }
            }

            progressBarLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Reads topics from the "topics" array (title, description, id), starts the download, and
     * registers a listener so any later subscription change reloads the messages. The picker opens
     * when no channel is subscribed yet.
     */
    private void initalizeTopics(JSONObject entryClass) throws JSONException {
        arrayListTopicItems = new ArrayList<>();
        designHelper = super.getLayoutHelper();

        JSONArray topics = entryClass.getJSONArray("topics");

        for (int i = 0; i < topics.length(); i++) {
            JSONObject item = topics.getJSONObject(i);
            arrayListTopicItems.add(new MTopicItems(item.getString("title"), item.getString("description"), item.getString("id")));
        }

        queryTopicContentNew();
        // Read after the query starts; it is the same channel list that query used, and it decides
        // whether to prompt for topics.
        ArrayList<String> subs = (ArrayList<String>) pushChannelHelper.getChannelList();
        pushChannelHelper.setSubscriptionChangedListener(new PushChannelHelper.OnSubscriptionChanged() {
            @Override
            public void OnChannelSubscriptionListener(ArrayList<String> channels) {
                queryTopicContentNew();
            }
        });

        if (subs.isEmpty()) {
            showPopUp();
        }
        setScreenShotReady();

        // Same button styling as the Parse redraw path: darkened pressed colour, bottom-end
        // placement, fade-in.
        int buttonActionColor = Color.parseColor(designHelper.getContent().getColors().getButton_background());
        float[] hsv = new float[3];
        Color.colorToHSV(buttonActionColor, hsv);
        hsv[2] *= 0.8f; // value component
        buttonActionColor = Color.HSVToColor(hsv);
        floatingActionButton.setColorNormal(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        floatingActionButton.setColorPressed(buttonActionColor);
        floatingActionButton.setColorRipple(buttonActionColor);
        FrameLayout.LayoutParams returnButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        floatingActionButton.attachToListView(mListView);
        returnButtonParams.gravity = Gravity.END | Gravity.BOTTOM;
        int margin = Units.dpToPx(context, 25);
        returnButtonParams.setMargins(margin, 0, margin, margin);
        floatingActionButton.setLayoutParams(returnButtonParams);
        floatingActionButton.setImageDrawable(getAddButtonDrawable());
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp();
            }
        });
        floatingActionButton.setAlpha(0f);
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.animate().alpha(1f).setDuration(200).start();
        didLaunchView = true;
    }

    /**
     * Loads the add_button layer drawable and recolours both strokes with the button text colour
     * at 2dp. The resource must have at least two layers, each a RotateDrawable wrapping a
     * GradientDrawable, or the casts throw ClassCastException.
     */
    private Drawable getAddButtonDrawable() {
        int width = Units.dpToPx(context, 2);
        LayerDrawable layerDrawable;
        // From Lollipop on, the overload that takes a theme is used, passing no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.add_button, null);
        else
            layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.add_button);
        RotateDrawable rotateDrawableTop = (RotateDrawable) layerDrawable.getDrawable(0);
        RotateDrawable rotateDrawableBottom = (RotateDrawable) layerDrawable.getDrawable(1);
        ((GradientDrawable) rotateDrawableTop.getDrawable()).setStroke(width, Color.parseColor(designHelper.getContent().getColors().getButton_text()));
        ((GradientDrawable) rotateDrawableBottom.getDrawable()).setStroke(width, Color.parseColor(designHelper.getContent().getColors().getButton_text()));
        return layerDrawable;
    }

    /**
     * Parse path: shows the spinner and queries messages whose topic_id is among the ids parsed
     * from the installation's channels. With the new-style flag, one shared class is used and
     * narrowed to this module with whereMatches, which treats the tag as a regular expression;
     * otherwise each module has its own class named after its tag.
     */
    private void queryTopicContent() {
        progressBarLoading.setVisibility(View.VISIBLE);

        ParseQuery<ParseObject> query;
        if (getHelper().isFlag_newstyle()) {
            query = ParseQuery.getQuery("messages_" + "208476396257805467").whereMatches("mod_id", getTag());
        } else {
            query = ParseQuery.getQuery("messages_" + getTag());
        }
        List<String> subs = ParseInstallation.getCurrentInstallation().getList("channels");
        List<String> subbedIDs = new ArrayList<>();
        if (subs != null) {
            for (String s : subs) {
                // Only channels with an underscore count, and the id is whatever follows the last
                // one: "topics_abc_42" gives "42", while "global" is skipped.
                if (s.contains("_")) {
                    subbedIDs.add(s.substring(s.lastIndexOf("_") + 1, s.length()));
                }
            }
            // Prompts only when the channel list exists and is empty and no popup is up; a null
            // list prompts nowhere in this method.
            if (subs.isEmpty() && (popupWindowTopics == null || !popupWindowTopics.isShowing())) {
                showPopUp();
            }
        }

        // The parsed ids are the only topic filter; with none subscribed the query has no topic id
        // to match.
        query.whereContainedIn("topic_id", subbedIDs);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    // The list keeps what it showed; only the spinner goes.
                    progressBarLoading.setVisibility(View.GONE);
                } else {
                    mTopicContents = new ArrayList<>();

                    for (ParseObject pObject : parseObjects) {
                        // The content field must be a map holding an "html" entry; any other type
                        // fails this cast inside the callback.
                        String html = (String) ((HashMap) pObject.get("content")).get("html");
                        Date dateCreated;
                        Date dateUpdated;

                        // An explicit non-empty created_at or updated_at string wins; otherwise
                        // the Parse object's own timestamp is used, so these dates are never left
                        // empty the way the JSON path can leave them.
                        if (pObject.containsKey("created_at") && !pObject.getString("created_at").isEmpty()) {
                            dateCreated = Util.isoStringToDateInstance(pObject.getString("created_at"));
                        } else {
                            dateCreated = pObject.getCreatedAt();
                        }
                        if (pObject.containsKey("updated_at") && !pObject.getString("updated_at").isEmpty()) {
                            dateUpdated = Util.isoStringToDateInstance(pObject.getString("updated_at"));
                        } else {
                            dateUpdated = pObject.getUpdatedAt();
                        }
                        mTopicContents.add(new MTopicContent(pObject.getString("title"), pObject.getString("image"), pObject.getString("author"),
                                pObject.getBoolean("push"), html, dateCreated, dateUpdated));

                    }

                    if (!mTopicContents.isEmpty()) {
                        // Sorted by MTopicContent's own ordering before display.
                        Collections.sort(mTopicContents);
                        updateListView();
                    } else {
                        if (adapter != null) {
                            adapter.clear();
                        }
                    }
                    progressBarLoading.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Clears and invalidates any adapter already on the list before binding a new one over the
     * current mTopicContents, so the old rows are dropped before the new data appears.
     */
    private void updateListView() {
        if (mListView.getAdapter() != null) {
            adapter = (MTopicsListAdapter) mListView.getAdapter();
            adapter.clear();
            adapter.notifyDataSetInvalidated();
        }
        adapter = new MTopicsListAdapter(context, mTopicContents, getAppId(), designHelper.getContent());
        mListView.setAdapter(adapter);
    }

    /**
     * Opens a message in a detail fragment. Title and image are prepended to the body as HTML:
     * title "News", image "a.png" and body "<p>x</p>" give "<h1>News</h1><img
     * src="a.png"/><p>x</p>".
     */
    AdapterView.OnItemClickListener onClickList = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MTopicContent item = (MTopicContent) parent.getAdapter().getItem(position);
            TopicContentFragment f = new TopicContentFragment();
            String html = item.getHtml();
            html = "<h1>" + item.getTitle() + "</h1><img src=\"" + item.getImage() + "\"/>" + html;
            Bundle args = new Bundle();
            args.putString("html", html);
            args.putString("title", item.getTitle());
            f.setArguments(args);
            // Saves the first visible row and its top offset (0 when no row is laid out) so
            // onCreateView can restore the exact scroll on return.
            index = mListView.getFirstVisiblePosition();
            childView = mListView.getChildAt(0);
            topPos = (childView == null) ? 0 : childView.getTop();
            switchFragmentInContainer(f, "serviceStuff", true);
        }

    };

    @Override
    public void onPause() {
        // The popup is a separate window, so it is dismissed on pause and does not stay up over
        // whatever replaces this screen.
        if (popupWindowTopics != null && popupWindowTopics.isShowing())
            popupWindowTopics.dismiss();
        super.onPause();
    }

    /**
     * Builds and shows the topic picker unless one is already showing: a full-screen overlay
     * dimmed with black at alpha 0x77, holding a centred 250dp list over the topics and a "close"
     * footer. The overlay fades in first, then the list grows into place.
     */
    private void showPopUp() {
        if (popupWindowTopics == null ||
                !popupWindowTopics.isShowing()) {

            final RelativeLayout relativeLayoutPopUp = new RelativeLayout(context);
            relativeLayoutPopUp.setBackgroundColor(Color.parseColor("#77" + "000000"));
            ViewGroup.LayoutParams layoutParamsPopUpBase = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutPopUp.setLayoutParams(layoutParamsPopUpBase);

            final ListView listViewTopics = new ListView(context);
            int listViewId = ViewId.generateViewId();
            listViewTopics.setId(listViewId);
            listViewTopics.setDivider(new ColorDrawable(Color.parseColor("#55" + "696969")));
            listViewTopics.setDividerHeight(Units.dpToPx(context, 1));

            int listWidth = Units.dpToPx(context, 250);
            RelativeLayout.LayoutParams layoutParamsList = new RelativeLayout.LayoutParams(listWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsList.addRule(RelativeLayout.CENTER_IN_PARENT);
            listViewTopics.setLayoutParams(layoutParamsList);

            GradientDrawable shapeTop = new GradientDrawable();
            // Eight values are the x and y radii of the four corners, 12px each.
            shapeTop.setCornerRadii(new float[]{12, 12, 12, 12, 12, 12, 12, 12});
            shapeTop.setColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            // setBackground exists only from Jelly Bean on; older versions use the older setter.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                listViewTopics.setBackground(shapeTop);
            } else {
                listViewTopics.setBackgroundDrawable(shapeTop);
            }

            if (arrayListTopicItems != null) {
                // The channel prefix is built from the tag, so tag "mod7" gives "topics_mod7_",
                // and this fragment is registered as the callback for reloads.
                MTopicsArrayAdapter adapter = new MTopicsArrayAdapter(context, arrayListTopicItems, getHelper().shouldFuckParse(), pushChannelHelper, designHelper, String.format("topics_%s_", getTag()));
                adapter.setGenericAdapterCallBack(this);
                listViewTopics.setAdapter(adapter);
            }

            LinearLayout llFooterView = new LinearLayout(context);
            AbsListView.LayoutParams layoutParamsFooter = new AbsListView.LayoutParams(Units.dpToPx(context, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
            llFooterView.setLayoutParams(layoutParamsFooter);
            int paddingFooter = Units.dpToPx(context, 25);
            llFooterView.setPadding(paddingFooter, paddingFooter, paddingFooter, paddingFooter);
            CustomTextView customTextViewFooterClose = new CustomTextView(context);
            LinearLayout.LayoutParams customTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            customTextViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            customTextViewFooterClose.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            customTextViewFooterClose.setLayoutParams(customTextViewParams);
            customTextViewFooterClose.setFontStyle(designHelper.getContent().getFonts().getText().getName());
            customTextViewFooterClose.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            customTextViewFooterClose.setText(getString(R.string.close));
            customTextViewFooterClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getTitle().getSize());

            // Closing runs in reverse: the list shrinks away while the overlay fades, and the
            // window is dismissed only when the fade ends so the animation is seen.
            llFooterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startSlideDownAnimation(listViewTopics);
                    relativeLayoutPopUp.animate()
                            .alpha(0f)
                            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    popupWindowTopics.dismiss();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                }
            });
            llFooterView.addView(customTextViewFooterClose);
            relativeLayoutPopUp.addView(listViewTopics);
            listViewTopics.addFooterView(llFooterView);

            // The window covers the whole screen so the dim overlay blocks touches to the list
            // beneath.
            popupWindowTopics = new PopupWindow(relativeLayoutPopUp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayoutPopUp.setVisibility(View.GONE);
            // Posted so the window is shown only once flContainer is attached, because
            // showAtLocation needs its window token.
            flContainer.post(new Runnable() {
                @Override
                public void run() {
                    popupWindowTopics.showAtLocation(flContainer, Gravity.NO_GRAVITY, 0, 0);
                    relativeLayoutPopUp.setAlpha(0f);
                    relativeLayoutPopUp.setTranslationY(0);
                    relativeLayoutPopUp.setTranslationX(0);
                    relativeLayoutPopUp.setScaleX(1f);
                    relativeLayoutPopUp.setScaleY(1f);
                    // The list starts scaled to zero, shifted by half the screen minus 150px; on a
                    // 1080x1920 screen that is 390px right and 810px down.
                    listViewTopics.setTranslationY(Units.getScreenSize(context).getY() / 2 - 150);
                    listViewTopics.setTranslationX(Units.getScreenSize(context).getX() / 2 - 150);
                    listViewTopics.setScaleX(0f);
                    listViewTopics.setScaleY(0f);
                    // Made visible only after all start values are set, so no frame shows the list
                    // at full size.
                    relativeLayoutPopUp.setVisibility(View.VISIBLE);
                    relativeLayoutPopUp.animate()
                            .alpha(1f)
                            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The list grows only after the overlay has fully faded in.
                                    startSlideUpAnimation(listViewTopics);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                }
            });


        }

    }

    /**
     * Returns the list to no offset and full scale, the reverse of the start values set in
     * showPopUp. Clearing the listener matters because animate() reuses one animator per view, so
     * an earlier listener would fire again.
     */
    private void startSlideUpAnimation(View view) {
        int shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Grow the list from the offset position back to its full size in place
        view.animate()
                .translationY(0)
                .translationX(0)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(shortAnimDuration)
                .setListener(null);
    }

    /**
     * Animates to the same offset and zero scale the popup starts from, so closing mirrors
     * opening.
     */
    private void startSlideDownAnimation(View view) {
        int shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Shrink the list to nothing while moving it away from its place
        view.animate()
                .translationY(Units.getScreenSize(context).getY() / 2 - 150)
                .translationX(Units.getScreenSize(context).getX() / 2 - 150)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(shortAnimDuration)
                .setListener(null);
    }

    @Override
    public boolean onBackPressed() {
        // An open picker consumes the back press and closes at once, without the fade; otherwise
        // the base class decides.
        if (popupWindowTopics != null && popupWindowTopics.isShowing()) {
            popupWindowTopics.dismiss();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void genericAdapterCallBack() {
        // Reloads messages through the Parse query path whenever the picker's adapter reports a
        // change.
        queryTopicContent();
    }
}
