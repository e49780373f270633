/*
 * Serves as the base for module fragments: it finds the module's stored JSON, sets the host's
 * top-bar title, then redraws either from stored data or from a Parse query, leaving the drawing
 * to the subclass's onRedrawView overloads. The host activity supplies two listener interfaces,
 * captured in static fields during attach, and each protected download, post, switch and
 * screenshot helper forwards to it. onAttach must run before initializeFragment, and onCreate
 * before anything that reads the application helper. Swipe-tab hosts find fragments by module id
 * through the activity, other hosts by fragment tag.
 */
package com.jalvora.id_270760132013458521.modules;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainViewAppSwipeTabs;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.BackPressSwipeTabs;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.OnBackPressSwipeTabsListener;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.application.util.Response;
import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainFragment extends Fragment implements OnBackPressSwipeTabsListener{

    //let BackPressSwipeTabs handle the back press if the activity uses swipe tabs
    @Override
    public boolean onBackPressed() {
        if(getActivity() instanceof MainViewAppSwipeTabs){
            return new BackPressSwipeTabs(this).onBackPressed();
        }

        return false;
    }


    /**
     * Static, so every MainFragment instance shares the listeners of whichever activity attached
     * last; they stay null until onAttachToContext succeeds, and initializeFragment dereferences
     * both.
     */
    private static OnTitleChangedListener mCallbackTitleChanged;
    private static OnActivityInteractionListener mCallbackActivityInteraction;

    /**
     * Set in onCreate from the activity's Application; getAppId and getHelper read it without a
     * null check, so they need onCreate to have run.
     */
    private ApplicationSpottr applicationContext;


    /**
     * Used as the module lookup key only under swipe tabs; other hosts use the fragment tag
     * instead.
     */
    private String modID;

    /**
     * Method to redraw the view if new content or something else was downloaded.
     *
     * @param moduleClasses the new class from the downloaded or present content.
     */
    public abstract void onRedrawView(APSModuleClasses moduleClasses);

    /**
     * Method to redraw the view if new parse content was downloaded or something else has changed.
     */
    public abstract void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects);

    /**
     * Handles the response to a simple Download from the MainFragment.
     */
    public void onSimpleDownloadCallBack(String[] result){

    }

    public void simplePostCallBack (Response response) {

    }

    public void setModID(String modID){
        this.modID = modID;
    }

    public String getModID() {
        return modID;
    }

    protected boolean isSwipeTabs() {
        return getActivity() instanceof MainViewAppSwipeTabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationSpottr) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a fresh creation loads the module; after a state restore nothing is reloaded here.
        // The method returns null in every case, so this base class draws no view itself.
        if (savedInstanceState == null) {
            APSModuleClasses moduleClasses;
            if (getActivity() instanceof MainViewAppSwipeTabs) {
                moduleClasses = ModuleHandler.getModule(getActivity(), getModID(), getAppId());
            } else {
                moduleClasses = ModuleHandler.getModule(getActivity(), getTag(), getAppId());
            }
            // A missing stored module leaves the fragment uninitialised rather than failing.
            if (moduleClasses != null) {
                initializeFragment(moduleClasses);
            }
        }
        return null;
    }

    public String getAppId() {
        String id = applicationContext.getHelper().getId();
        // An absent id becomes an empty string, so callers never receive null.
        if (id == null){
            id = "";
        }
        return id;
    }

    public void onModuleDownloaded(String modID, String modJSON){
        // Saves first and then reads back through ModuleHandler, so initializeFragment gets the
        // module as stored rather than the raw JSON string.
        ModuleHandler.saveModule(getActivity(), getAppId(), modID, modJSON);

        APSModuleClasses moduleClasses = ModuleHandler.getModule(getActivity(), modID, getAppId());
        initializeFragment(moduleClasses);
    }

    public void initializeFragment(APSModuleClasses moduleClasses) {
        //subscribe for live update
        mCallbackActivityInteraction.subscribeToLiveUpdate(moduleClasses.getModuleID());

        // A fresh lookup table per call; only getParseData reads it.
        ModulesList modulesList = new ModulesList();
        // If mod_type is missing, the exception skips the name read and the title update and
        // modType stays empty; a missing name alone keeps modType but skips the title.
        String modType = "";

        try {
            JSONObject modObj = moduleClasses.getModuleData(); //gets the module JSON object
            modType = modObj.getString("mod_type"); //get the module type
            String modTitle = modObj.getString("name"); //get the main title of the module

            mCallbackTitleChanged.onTopBarTitleChanged(modTitle);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Crashlytics.log("APP ID: " + getAppId());

        final JsonHelper helper = applicationContext.getHelper();
        // The helper's flag picks the source: true redraws from stored module data, false queries
        // Parse.
        if (helper.shouldFuckParse()) {
            //no Parse: use the stored module data
            getModuleData(moduleClasses.getModuleID());
        } else {
            getParseData(moduleClasses, modulesList, modType, helper);
        }
    }

    /**
     * Redraws the fragment with the stored module data when Parse is not used.
     */
    private void getModuleData(final String modID) {
        // The fragment to redraw is looked up rather than assumed to be this one: under swipe tabs
        // the activity returns the current fragment for modID, otherwise the fragment manager
        // finds the fragment tagged modID.
        MainFragment f;
        if (getActivity() instanceof MainViewAppSwipeTabs) {
            f = (MainFragment) ((MainViewAppSwipeTabs) getActivity()).getCurrentFragment(modID);
        } else {
            f = (MainFragment) getActivity().getFragmentManager().findFragmentByTag(modID);
        }
        APSModuleClasses moduleData = ModuleHandler.getModule(getActivity(), modID, getAppId());
        // Nothing is redrawn if either the fragment or the stored module is missing.
        if (f != null && moduleData != null) {
            f.onRedrawView(moduleData);
        }
    }

    private void getParseData(final APSModuleClasses moduleData, ModulesList modulesList, String modType, JsonHelper helper ) {
        ParseQuery<ParseObject> query;

        // Both branches join the ValuePair name, an underscore and an id. New style uses modType
        // and keeps rows whose mod_id matches the module id; old style uses the module id with no
        // filter. Example: modType 208476396299748509 maps to image, giving class
        // image_208476396299748509 in new style.
        if(helper.isFlag_newstyle()){
            query = ParseQuery.getQuery(modulesList.getModuleForKey(modType).getClassName()+"_"+modType).whereMatches("mod_id", moduleData.getModuleID());
        }else {
            query = ParseQuery.getQuery(modulesList.getModuleForKey(modType).getClassName()+"_"+moduleData.getModuleID());
        }

        // Clearing the stored list makes the first result of this query always count as changed.
        parseObjects = null;

        // With CACHE_THEN_NETWORK the callback can run twice, first with cached rows and then with
        // network rows; the comparison below skips the second redraw when the rows match.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {

                // Errors are only logged; the view keeps what it already shows.
                if (e != null) {
                    Log.e("MAINFRAGMENT", "ParseException:");
                    e.printStackTrace();
                } else if (getActivity() != null) {
                    if (!isParseObjectsTheSame(parseObjects)) {
                        // The target is found by tag equal to the module id, whatever the host
                        // type.
                        MainFragment f = (MainFragment) getActivity().getFragmentManager().findFragmentByTag(moduleData.getModuleID());
                        if (f != null) {
                            f.onRedrawView(moduleData.getModuleData().toString(), parseObjects);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the stored and new lists are both non-null, equal in size and equal
     * in createdAt at every index; any other case stores the new list and returns false. Example:
     * three stored rows against three new rows whose second createdAt differs gives false and
     * replaces the list.
     */
    private boolean isParseObjectsTheSame(List<ParseObject> parseObjects) {
        boolean same = true;
        if (this.parseObjects != null && parseObjects != null) {
            if (parseObjects.size() == this.parseObjects.size()) {
                for (int i = 0; i < parseObjects.size(); i++) {
                    if (!parseObjects.get(i).getCreatedAt().equals(this.parseObjects.get(i).getCreatedAt())) {
                        this.parseObjects = parseObjects;
                        same = false;
                        break;
                    }
                }
            } else {
                same = false;
                this.parseObjects = parseObjects;
            }
        } else {
            same = false;
            this.parseObjects = parseObjects;
        }
        return same;
    }

    /**
     * Last row list seen by isParseObjectsTheSame; reset to null by each getParseData call.
     */
    List<ParseObject> parseObjects;

    /**
     * Makes a Module Download with the given ids and URLs.
     *
     * @param ids a String array with the module ids, which should be downloaded.
     * @param url a String array with the content extensions for the module ids.
     */
    protected void startModuleDownload(String[] ids, String[] url) {
        startModuleDownload(ids, url, 545699);
    }

    protected void startModuleDownload(String[] ids, String[] url, int type) {
        // Like the other protected helpers below, this only forwards to the host's listener, so it
        // needs a successful attach first.
        mCallbackActivityInteraction.startModuleDownload(ids, url, type);
    }

    protected void switchFragmentInContainer(String modID, String layout) {
        mCallbackActivityInteraction.changeFragmentInModule(modID, layout);
    }

    protected void switchFragmentInContainer(Fragment f, String modID, boolean addToBackStack) {
        mCallbackActivityInteraction.changeFragmentInModule(f, modID, addToBackStack);
    }

    protected void startSimpleDownload(String url, String fragmentTag) {
        mCallbackActivityInteraction.startSimpleDownload(url, fragmentTag);
    }

    protected void startSimpleDownload(ArrayList<String> urls,String fragmentTag){
        mCallbackActivityInteraction.startSimpleDownload(urls, fragmentTag);
    }

    protected void startSimplePostRequest(String url, ContentValues postValues, String requestName, boolean isOnline) {
        // Sends a null JSON body; the five-argument overload passes one through.
        mCallbackActivityInteraction.startSimplePostRequest(url, postValues, requestName, null, isOnline);
    }

    protected void startSimplePostRequest(String url, ContentValues postValues, String requestName, JSONObject json, boolean isOnline) {
        mCallbackActivityInteraction.startSimplePostRequest(url, postValues, requestName, json, isOnline);
    }

    protected void setScreenShotReady() {
        mCallbackActivityInteraction.setScreenShotReady();
    }

    /**
     * Returns the design helper of the application.
     */
    protected JsonHelper.DesignHelper getLayoutHelper() {
        // Fills the field from the application context if onCreate has not run yet.
        if (applicationContext == null) {
            applicationContext = (ApplicationSpottr) getActivity().getApplicationContext();
        }
        return applicationContext.getDesignHelper();
    }

    protected JsonHelper getHelper() {
        return applicationContext.getHelper();
    }


    @Override
    public void onPause() {

        // Unsubscribes by the fragment tag, while initializeFragment subscribed with the module's
        // id.
        mCallbackActivityInteraction.unsubscribeFromLiveUpdate(getTag());

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        // On API 23 and later the framework calls this variant, which forwards to
        // onAttachToContext.
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later the framework also calls this deprecated variant, so the version
        // check keeps onAttachToContext to one call per attach.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        // Only AppCompatActivity hosts set the listeners; any other context leaves the previous
        // static values in place.
        if (context instanceof AppCompatActivity) {

            try {
                mCallbackActivityInteraction = (OnActivityInteractionListener) context;
                mCallbackTitleChanged = (OnTitleChangedListener) context;

            } catch (ClassCastException e) {
                Log.e("MAINFRAGMENT", getActivity().toString() + " Must implement OnActivityInteractionListener");
            }
        }
    }

    // starts Intent to send mail
    protected void intentMail(MailTo mailTo) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array, so the single recipient is wrapped in one.
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
        email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

        // need this to prompt email clients only
        email.setType("message/rfc822");

        startActivity(Intent.createChooser(email, "Choose an Email client:"));
    }

    /**
     * The host activity must implement this and OnActivityInteractionListener, or attach leaves
     * the listeners unset.
     */
    public interface OnTitleChangedListener {
        void onTopBarTitleChanged(String newModTitle);
    }

    public interface OnActivityInteractionListener {
        void changeFragmentInModule(String name, String layout);

        void startModuleDownload(String[] id, String[] url, int uploadType);

        void changeFragmentInModule(Fragment f, String name, boolean addToBackStack);

        void startSimpleDownload(String url, String fragmentTag);

        void startSimpleDownload(ArrayList<String> urls, String fragmentTag);

        void startSimplePostRequest(String url, ContentValues contentValues, String fragmentTag, JSONObject json, boolean isOnline);

        void setScreenShotReady();

        void subscribeToLiveUpdate(String modId);

        void unsubscribeFromLiveUpdate(String modId);
    }


}
