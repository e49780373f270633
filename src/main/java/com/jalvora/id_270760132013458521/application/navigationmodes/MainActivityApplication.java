/*
 * Hosts module fragments for one loaded app and runs all their network work through a headless
 * worker fragment that exists from create or resume until pause. Module fragments call in to start
 * GET downloads, POST requests or live-update subscriptions, and results come back through
 * callbacks that find the target fragment by its tag. A whole-app download (kind 343633) replaces
 * the shared helpers and then starts the modules batch (434849). The batch saves each module,
 * redraws its fragment and may relaunch under a new navigation mode. Single module downloads
 * (545699) save and hand over each module. Subclasses supply the layout, fragment swapping and the
 * top bar title.
 */
package com.jalvora.id_270760132013458521.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.jalvora.id_270760132013458521.ApplicationLoader;
import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.MainActivity;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.EmptyAppFragment;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.application.util.Response;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.application.util.WorkerFragmentApplication;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.jalvora.id_270760132013458521.modules.ModulesListNew;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply getLayoutResourceId, changeDisplayedFragment and the top bar title
 * accessors. The layout must contain R.id.toolbar and R.id.actionbar_title, because
 * updateActionBar looks both up on every call.
 */
public abstract class MainActivityApplication extends AppCompatActivity implements WorkerFragmentApplication.TaskCallback, WorkerFragmentApplication.WebSocketCallBacks, MainFragment.OnActivityInteractionListener, MainFragment.OnTitleChangedListener {

    /**
     * Static, so every instance of every subclass shares it; it maps a module type ID to the class
     * name used in Parse queries and to the fragment class.
     */
    private static final ModulesList modulesList = new ModulesList();
    private static final String TAG = MainActivityApplication.class.toString();
    // store instance variables
    ApplicationSpottr applicationContext;
    /**
     * Looked up again on every updateActionBarTitle call.
     */
    CustomTextView customTextViewTitle;
    JsonHelper helper;
    JsonHelper.DesignHelper designHelper;
    /**
     * The menu layout seen at creation; after a modules batch it is compared with the new design
     * to decide whether to relaunch under another mode.
     */
    String currentNavMode;
    /**
     * A copy of the application's module list, replaced after a successful whole-app download.
     */
    ArrayList<ModuleHelper.Modules> moduleHelper;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Valid only between create or resume and pause; it is found by the tag "worker_fragment" or
     * built by createWorkerFragment.
     */
    private WorkerFragmentApplication mWorkerFragment;
    /**
     * The last ids given to startModuleDownload; saved under "deep_modules" and restored in
     * onCreate.
     */
    private String[] deepModuleIds;
    /**
     * Set in onPause and cleared in onResumeFragments; while it is true, startDownload drops
     * requests instead of queuing them.
     */
    private boolean isCancelling = false;
    /**
     * The shown module has called setScreenShotReady; kept here for the workers made later.
     */
    private boolean screenShotReady = false;
    /**
     * The framework FragmentManager from android.app, not the support one; the worker and every
     * module fragment are looked up here by tag.
     */
    private FragmentManager fm;

    /**
     * Both live-update entry points from fragments forward to the public channel methods below.
     */
    @Override
    public void subscribeToLiveUpdate(String modId) {
        subscribeToLiveUpdateChannel(modId);
    }

    @Override
    public void unsubscribeFromLiveUpdate(String modId) {
        unsubscribeFromLiveUpdateChannel(modId);
    }

    //*****************************************************LifeCycle************************************************************************//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before updateActionBar, which needs the toolbar and title views from this
        // layout.
        setContentView(getLayoutResourceId());

        // The application object must be an ApplicationSpottr, or this cast throws.
        applicationContext = (ApplicationSpottr) getApplicationContext();
        helper = applicationContext.getHelper();
        designHelper = applicationContext.getDesignHelper();
        // With no helper there is no app data to show. Control goes back to ApplicationLoader and
        // returns before designHelper is used, which would fail on a missing design. fm and the
        // worker stay unset.
        if (helper == null) {
            //return to ApplicationLoader
            Intent i = new Intent(MainActivityApplication.this, ApplicationLoader.class);
            // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot return to this
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        // Recorded so onPostExecute can tell whether a refreshed design asks for a different
        // navigation mode.
        currentNavMode = designHelper.getMenu().getLayout();

        //Apply Content Background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(designHelper.getContent().getColors().getBackground())));

        //Load Deep Module ID as fall-back
        if (savedInstanceState != null) {
            // Restored only when the activity is being recreated; otherwise it stays null until
            // startModuleDownload sets it.
            deepModuleIds = savedInstanceState.getStringArray("deep_modules");
        }

        //Get current ModulesList
        moduleHelper = new ArrayList<ModuleHelper.Modules>(applicationContext.getModuleHelper());

        fm = getFragmentManager();
        //show/refresh custom action bar if wanted
        updateActionBar();
        // A recreated activity can find the worker still registered under its tag; reusing it
        // avoids adding a second one.
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        // then we should create it
        if (mWorkerFragment == null) {
            createWorkerFragment();
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Cleared on every resume so startDownload accepts requests again after a pause.
        this.isCancelling = false;

        // fm can still be null here when onCreate returned early because no helper was loaded.
        if (fm == null) {
            fm = getFragmentManager();
        }
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        // then we should create it
        if (mWorkerFragment == null) {
            createWorkerFragment();
        }
    }

    @Override
    protected void onPause() {
        // Set before the worker is torn down, so any startDownload call arriving during the pause
        // is ignored.
        this.isCancelling = true;
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        // kill worker fragment
        if (mWorkerFragment != null) {
            // Pending downloads are cancelled and the socket closed before removal. Nulling the
            // field makes the next resume build a fresh worker rather than use a removed one.
            mWorkerFragment.cancelDownload();
            mWorkerFragment.closeWebsocket();
            // commit() runs asynchronously, but the field is cleared at once, so nothing reaches
            // this worker after pause.
            fm.beginTransaction().remove(mWorkerFragment).commit();
            mWorkerFragment = null;
        }
        super.onPause();
    }
    //*****************************************************************************************************************************************//

    //*******************************************************Simple abstract handling**************************************************************//

    /**
     * Initiates a download of the mentioned urls and calls the listeners onSimpleStringPostExecute method when finished
     *
     * @param url
     * @param fragmentTag the tag of the fragment to identify callback
     */
    @Override
    public void startSimpleDownload(String url, String fragmentTag) {
        // Each request entry point makes sure a worker exists first, because fragments may call
        // before onResumeFragments has run.
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        // then we should create it
        if (mWorkerFragment == null) {
            createWorkerFragment();
        }
        // The is_viewer resource flag is passed with every download so the worker can behave
        // differently in viewer builds.
        mWorkerFragment.startSimpleAsynctaskDownload(url, fragmentTag, getResources().getBoolean(R.bool.is_viewer));
    }

    /**
     * Initiates a download of the mentioned urls and calls the listeners onSimpleStringPostExecute method when finished
     *
     * @param url
     * @param fragmentTag the tag of the fragment to identify callback
     */
    @Override
    public void startSimpleDownload(ArrayList<String> url, String fragmentTag) {
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        // then we should create it
        if (mWorkerFragment == null) {
            createWorkerFragment();
        }
        mWorkerFragment.startSimpleAsynctaskDownload(url, fragmentTag, getResources().getBoolean(R.bool.is_viewer));
    }


    /**
     * Called when the common APComponent Downloads are finished
     *
     * @param receivedString the result
     * @param fragmentTag    the tag of the fragment
     */
    public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {
        // Results are routed by tag. Only a MainFragment still registered under that tag gets the
        // callback; any other fragment, or none, means the result is dropped.
        if (fm.findFragmentByTag(fragmentTag) instanceof MainFragment) {
            MainFragment f = (MainFragment) fm.findFragmentByTag(fragmentTag);
            if (f != null) {
                f.onSimpleDownloadCallBack(receivedString);
            }
        }

    }

    //******************************advanced simple Post Requests*******************************************************************************************************//

    /**
     * performs a post Request
     *
     * @param url         the modules api endpoint
     * @param headers     the needed headers
     * @param fragmentTag the tag of  a certain fragment
     * @param body        the messageBody
     */
    @Override
    public void startSimplePostRequest(String url, ContentValues headers, String fragmentTag, JSONObject body, boolean expectData) {
        // The held worker is kept: a worker just created is not found by tag until its add runs.
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        if (mWorkerFragment == null) {
            createWorkerFragment();
        }
        // The expectData flag is passed through unchanged to the worker.
        mWorkerFragment.startSimplePostRequest(url, headers, fragmentTag, body, expectData);
    }

    /**
     * Performs a certain task when the simple Post Request response is available
     *
     * @param response    the Response of the Post Request
     * @param fragmentTag the fragment
     */
    public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {
        // Same tag routing as simple downloads; a fragment removed in the meantime gets no
        // callback.
        if (fm.findFragmentByTag(fragmentTag) instanceof MainFragment) {
            MainFragment f = (MainFragment) fm.findFragmentByTag(fragmentTag);
            if (f != null) {
                f.simplePostCallBack(response);
            }
        }
    }

    //***************************advanced POST end******************************************************************************************//

    /**
     * Initializes a download of the given urls unless the activity is pausing
     *
     * @param url        the download url
     * @param updatedAts the date changed of the resource
     * @param type       the type of Download
     */
    public void startDownload(String[] url, HashMap<String, Date> updatedAts, int type) {
        // Unlike the other entry points, this one does not look up or create a worker, so it
        // relies on onCreate or onResumeFragments having set one.
        if (!isCancelling) {
            mWorkerFragment.startDownload(url, updatedAts, type, getResources().getBoolean(R.bool.is_viewer));
        }
    }

    //***********************Download ModuleContent***************************/

    /**
     * Starts the download of the application modules batch
     *
     * @param typeOfModule the type of download to run.
     */
    private void startApplicationModulesContent(int typeOfModule) {
        // The URL is built as api_base_url + api_modules_url + api_batch_url + "/" + app id, for
        // example ".../batch/abc" for app id "abc".
        String baseURL = getString(R.string.api_base_url) + getString(R.string.api_modules_url) + getString(R.string.api_batch_url) + "/" + helper.getId();
        // No updated-at dates are passed for the batch.
        startDownload(new String[]{baseURL}, null, typeOfModule);
    }

    /**
     * Used when readModuleContent runs off the main thread, so onRedrawView still runs on the UI
     * thread.
     */
    private void postUpdateToUiThread(final MainFragment f, final APSModuleClasses moduleData) {
        Runnable uiUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                f.onRedrawView(moduleData);
            }
        };
        mHandler.post(uiUpdateRunnable);

    }

    //********************************************didload ModulesBatch**********************************************************************************************//
    private void didDownloadModules(Response response) {
        // The result must be a JSON array of module objects, each with an "id". A JSONException
        // stops the loop, and modules saved before it stay saved.
        JSONArray modules;
        try {
            modules = new JSONArray(response.getResult());
            for (int i = 0; i < modules.length(); i++) {
                JSONObject jo = modules.getJSONObject(i);
                // The fragment is looked up under the module id. Any fragment registered under
                // that tag must be a MainFragment, or this cast throws.
                MainFragment f = (MainFragment) fm.findFragmentByTag(jo.getString("id"));
                // Saved whether or not a fragment is showing, so a later readModuleContent finds
                // fresh data.
                APSModuleClasses classes = ModuleHandler.saveModule(this, helper.getId(), jo.getString("id"), jo);
                // isAdded skips fragments that are no longer attached to this activity.
                if (f != null && f.isAdded()) {
                    f.onRedrawView(classes);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {
        JSONObject jsonObject;
        // The kind is the int the download was started with: 343633 from
        // onWebSocketMessageReceived, 434849 from startApplicationModulesContent and 545699 from
        // the module downloads.
        switch (kindOfDownload) {
            // whole application
            case 343633:
                // Only the first response is read, because the whole-app download is started with
                // a single URL.
                if (responses[0].getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The same JSON text is parsed twice, once into each model, and the local
                    // fields are then reloaded from the application.
                    applicationContext.setHelper(new Gson().fromJson(responses[0].getResult(), JsonHelper.class));
                    applicationContext.setModuleHelper(new Gson().fromJson(responses[0].getResult(), ModuleHelper.class));
                    helper = applicationContext.getHelper();
                    designHelper = applicationContext.getDesignHelper();
                    moduleHelper = new ArrayList<ModuleHelper.Modules>(applicationContext.getModuleHelper());
                    // Chaining to the batch makes a whole-app refresh also refresh every module's
                    // content.
                    startApplicationModulesContent(434849);
                    // The toolbar is re-styled with the new design colors and fonts.
                    updateActionBar();
                }
                break;
            // modules batch of the application
            case 434849:
                // A finishing activity neither saves modules nor relaunches.
                if (!isFinishing()) {
                    if (responses[0].getResponseCode() == HttpURLConnection.HTTP_OK) {
                        didDownloadModules(responses[0]);
                    }
                    // This runs even when the batch response was not 200, so a navigation mode
                    // change from the app download still takes effect.
                    if (!currentNavMode.equals(designHelper.getMenu().getLayout())) {
                        changeNavMode(designHelper.getMenu().getLayout());
                    }
                }
                break;
            //saving and displaying module
            case 545699:
                // Each response is handled on its own: non-200 ones are skipped, and a
                // JSONException skips only that module.
                for (int i = 0; i < responses.length; i++) {
                    if (responses[i].getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            jsonObject = new JSONObject(responses[i].getResult());
                            String id = jsonObject.getString("id");
                            // The module is saved before the fragment is notified, so the fragment
                            // can read the stored copy.
                            ModuleHandler.saveModule(this, helper.getId(), id, jsonObject);
                            MainFragment f = (MainFragment) fm.findFragmentByTag(id);
                            if (f != null && f.isAdded()) {
                                f.onModuleDownloaded(id, responses[i].getResult());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }

    }

    private void changeNavMode(String navMode) {
        // NavigationModeHandler maps the layout name to the activity class for that mode.
        Class launchClass = NavigationModeHandler.getClassForNavMode(navMode);
        Intent i = new Intent(MainActivityApplication.this, launchClass);
        // The worker is removed before the new activity starts, so it receives no further results.
        fm.beginTransaction().remove(mWorkerFragment).commit();
        // The app id is passed under the extra key "dl_url".
        i.putExtra("dl_url", helper.getId());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Reads out the module Content and calls onRedrawView in Fragment with readout Content
     *
     * @param modTag the Tag of the Module Fragment
     */
    public void readModuleContent(String[] modTag) {

        // Tags are module ids. Ids with no registered fragment, or with no locally stored module,
        // are skipped.
        for (int i = 0; i < modTag.length; i++) {
            final MainFragment f = (MainFragment) fm.findFragmentByTag(modTag[i]);
            if (f != null) {
                final APSModuleClasses moduleData = ModuleHandler.getModule(this, modTag[i], helper.getId());
                if (moduleData != null) {
                    // When shouldFuckParse() is true, the module is drawn from the stored copy at
                    // once while a 545699 download fetches a newer one. Otherwise content comes
                    // from a Parse query.
                    if (helper.shouldFuckParse()) {
                        startModuleDownload(moduleData.getModuleID(), moduleData.getModuleTypeID(), 545699);
                        // The stored copy is drawn directly on the main thread and posted through
                        // mHandler from any other thread.
                        if (Looper.getMainLooper() == Looper.myLooper()) {
                            f.onRedrawView(moduleData);
                        } else {
                            postUpdateToUiThread(f, moduleData);
                        }
                    } else if (!helper.shouldFuckParse()) {
                        ParseQuery<ParseObject> query;
                        if (helper.isFlag_newstyle()) {
                            // New-style apps query one class per module type,
                            // "<className>_<typeID>", filtered by mod_id. Other apps query
                            // "<className>_<moduleID>". With class name "X" and type "7", the
                            // class is "X_7".
                            query = ParseQuery.getQuery(modulesList.getModuleForKey(moduleData.getModuleTypeID()).getClassName() + "_" + moduleData.getModuleTypeID()).whereMatches("mod_id", modTag[i]);
                        } else {
                            query = ParseQuery.getQuery(modulesList.getModuleForKey(moduleData.getModuleTypeID()).getClassName() + "_" + moduleData.getModuleID());
                        }
                        // CACHE_THEN_NETWORK can call done twice, once with cached rows and again
                        // with network rows, so the fragment may redraw twice.
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> parseObjects, ParseException e) {
                                // Errors are only logged; the fragment keeps whatever it showed
                                // before.
                                if (e != null) {
                                    Log.e(TAG, "error parse: \n");
                                    e.printStackTrace();
                                } else if (f.isAdded()) {
                                    f.onRedrawView(moduleData.getModuleData().toString(), parseObjects);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    //*********************************************new Version Module Handler**************************************************************************//
    public File getAppFile(String appID) {
        // getDir creates the app-private directory named after the id if needed; the file inside
        // is "<appID>_json.json", for example "abc_json.json".
        File path = getDir(appID, Context.MODE_PRIVATE);

        return new File(path, appID + "_json.json");
    }

    @Override
    public void changeFragmentInModule(String modID, String content) {
        // content is used as the module type key. A null class leaves the current fragment in
        // place.
        Class<?> clazz = modulesList.getModuleForKey(content).getClazz();
        if (clazz != null) {
            try {
                // newInstance needs a public no-argument constructor; reflection failures are only
                // printed, and nothing changes.
                Fragment f = (Fragment) clazz.newInstance();
                changeDisplayedFragment(f, modID, true);
                // Loading only starts after the fragment is placed, so readModuleContent can find
                // it by modID.
                didOpenModule(modID, content);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
//*********************************************END new Version Module Handler***********************************************************************************//

    @Override
    public void onBackPressed() {
        // In viewer builds, leaving also relaunches MainActivity in a cleared task after the
        // normal Back handling.
        super.onBackPressed();
        if (getResources().getBoolean(R.bool.is_viewer)) {
            Intent intent = new Intent(MainActivityApplication.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    abstract void changeDisplayedFragment(Fragment f, String modID, boolean addToBackStackWantedByApplication);

    @Override
    public void changeFragmentInModule(Fragment f, String moduleID, boolean addBackStack) {
        changeDisplayedFragment(f, moduleID, addBackStack);
    }

    /**
     * The returned layout must contain R.id.toolbar and R.id.actionbar_title.
     */
    protected abstract int getLayoutResourceId();

    //******************************************Actionbar handling********************************************************
    private void updateActionBar() {
        // Status and navigation bar colors can only be set on API 21 and above, which is what
        // "above KITKAT_WATCH" means.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            //Window Color
            Window window = getWindow();
            int color = Color.parseColor(designHelper.getContent().getColors().getTopbar_background());
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // The value is scaled to 75% with hue and saturation kept, so a top bar value of 0.8
            // gives bars at 0.6, a darker shade of the same color.
            hsv[2] *= 0.75f; // value component
            color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is set empty, so only the custom title view shows text.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        //Get designHelper for coloring
        designHelper = applicationContext.getDesignHelper();

        //Get Color for Actionbar Background
        JsonHelper.Colors contentColors = designHelper.getContent().getColors();
        //Get Fonts for Actionbar Title
        JsonHelper.Fonts contentAllFontsTitle = designHelper.getContent().getFonts();
        int bgColor = Color.parseColor(contentColors.getTopbar_background());
        toolbar.setBackgroundColor(bgColor);

        //Default Title
        updateActionBarTitle(contentAllFontsTitle.getTopbar().getName(), helper.getName(), designHelper.getContent().getFonts().getTopbar().getSize());
        toolbar.setTitle("");
    }

    private void updateActionBarTitle(String fontStyle, String title, int size) {
        //Set font size, style and color from JSON
        customTextViewTitle = (CustomTextView) findViewById(R.id.actionbar_title);
        customTextViewTitle.setTextSize(size);
        customTextViewTitle.setFontStyle(fontStyle);

        //Get Color for Actionbar Title
        JsonHelper.Colors colors = designHelper.getContent().getColors();

        customTextViewTitle.setTextColor(Color.parseColor(colors.getTopbar_title()));
    }

    abstract String getTopBarTitle();

    abstract void setTopBarTitle(String title);


    /**
     * Shown under the tag "EMPTY" without a back stack entry, with the app name as title.
     */
    protected void showEmptyAppFragment() {
        EmptyAppFragment f = new EmptyAppFragment();
        changeDisplayedFragment(f, "EMPTY", false);
        setTopBarTitle(helper.getName());
    }
//-------------------------------------------------platform-------------------------------------------------------------------------------------------------------------------------//

    protected void didOpenModule(String modID, String moduleType) {
        ModulesListNew modulesListNew = new ModulesListNew();
        // Stored content is shown first; the download then fetches the newest version with the
        // entry class from ModulesListNew.
        readModuleContent(new String[]{modID});
        startModuleDownload(new String[]{modID}, new String[]{modulesListNew.getModuleForKey(moduleType).getEntryClass()}, 545699);
    }

    /**
     * Pairs with the restore in onCreate, so the last requested module ids survive recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArray("deep_modules", deepModuleIds);
        super.onSaveInstanceState(outState);
    }

    public void startModuleDownload(String[] moduleId, String[] className, int typeOfModule) {
        // Each module URL is api_base_url + api_modules_url + "/" + id; for id "42" it ends in
        // "/42".
        String baseURL = getString(R.string.api_base_url) + getString(R.string.api_modules_url) + "/";
        String[] urls = new String[moduleId.length];
        HashMap<String, Date> updatedAts = new HashMap<>();
        for (int i = 0; i < moduleId.length; i++) {
            urls[i] = baseURL + moduleId[i];
            APSModuleClasses moduleClasses = ModuleHandler.getModule(this, moduleId[i], helper.getId());
            // Dates are sent only for modules already stored locally and only when
            // shouldFuckParse() is true. They are keyed by URL and parsed from the stored ISO
            // "updated_at" string.
            if (moduleClasses != null) {
                String sUpdatedAt = null;
                if (helper.shouldFuckParse()) {
                    try {
                        // A missing "updated_at" throws, leaving that URL without a date.
                        sUpdatedAt = moduleClasses.getModuleData().getString("updated_at");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (sUpdatedAt != null) {
                        Date updatedAt = Util.isoStringToDateInstance(sUpdatedAt);
                        updatedAts.put(urls[i], updatedAt);
                    }
                }
            }
        }
        // Remembered for onSaveInstanceState, even when startDownload drops the request during a
        // pause.
        deepModuleIds = moduleId;
        startDownload(urls, updatedAts, typeOfModule);
    }

    /**
     * The single-module overload wraps its arguments in one-element arrays.
     */
    public void startModuleDownload(String moduleID, String className, int typeOfMOdule) {
        startModuleDownload(new String[]{moduleID}, new String[]{className}, typeOfMOdule);
    }

    //fragment connectivity ----> setup WebSocket
    private void createWorkerFragment() {
        mWorkerFragment = WorkerFragmentApplication.getInstance();
        // onAttach is called by hand, using the Activity overload before API 23 and the Context
        // overload after, so the worker has its host before the add commits asynchronously.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mWorkerFragment.onAttach(this);
        } else {
            mWorkerFragment.onAttach((Context) this);
        }
        // All lookups in this class use this tag.
        fm.beginTransaction().add(mWorkerFragment, "worker_fragment").commit();
        // Websocket callbacks are wired only in viewer builds; task callbacks are wired in every
        // build.
        if (getResources().getBoolean(R.bool.is_viewer)) {
            mWorkerFragment.setmWebSocketCallBack(this);
        }
        mWorkerFragment.setWorkerCallbacks(this);
        connectWebSocket();
        // The local screenshot server starts only when the launch intent sets "do_screenshots" to
        // true. A worker lives from resume to pause, so each new one serves again, ready if the
        // shown module was.
        if (getIntent().getExtras() != null && getIntent().getBooleanExtra("do_screenshots", false)) {
            mWorkerFragment.startLocalScreenshotServer();
            if (screenShotReady) {
                mWorkerFragment.setScreenShotReady();
            }
        }
    }

    private void connectWebSocket() {
        if (getResources().getBoolean(R.bool.is_viewer)) {
            // In viewer builds, this is called only for its effect on the worker's websocket
            // client.
            mWorkerFragment.getWebSocketClient();
        }
    }

    public void subscribeToLiveUpdateChannel(String modId) {

        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        if (getResources().getBoolean(R.bool.is_viewer) && mWorkerFragment != null) {
            // The channel message is "subscribe mods-" + id, for example "subscribe mods-42".
            mWorkerFragment.sendWebSocketMessage("subscribe mods-" + modId);
        }
    }

    public void unsubscribeFromLiveUpdateChannel(String modId) {
        // Unlike subscribe, this does no lookup by tag; with no held worker, nothing is sent.
        if (mWorkerFragment != null && getResources().getBoolean(R.bool.is_viewer)) {
            mWorkerFragment.sendWebSocketMessage("unsubscribe mods-" + modId);
        }
    }

    @Override
    public void onWebSocketMessageReceived(String message) {

        // A plain "update", in any letter case, reloads the whole app as kind 343633, which then
        // chains to the modules batch.
        if (message.equalsIgnoreCase("update")) {
            if (!helper.shouldFuckParse()) {
                // Parse's cache is cleared first so the queries that follow do not serve stale
                // cached rows.
                ParseQuery.clearAllCachedResults();
            }
            startDownload(new String[]{getString(R.string.api_base_url) + getString(R.string.api_app_url) + "/" + helper.getId()}, null, 343633);
        } else if (message.startsWith("update mods-")) {
            if (!helper.shouldFuckParse()) {
                ParseQuery.clearAllCachedResults();
            }
            readModuleContent(new String[]{message.replace("update mods-", "")});
        }

    }

    @Override
    public void onTopBarTitleChanged(String title) {
        setTopBarTitle(title);
    }

    /**
     * The shown module has drawn its content: the worker's screenshot server may take the screen.
     */
    @Override
    public void setScreenShotReady() {
        // Kept so workers created after a later resume are told as well.
        screenShotReady = true;
        if (mWorkerFragment != null) {
            mWorkerFragment.setScreenShotReady();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
