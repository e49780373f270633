/*
 * Loads an app before handing over to its navigation screen, or, for a viewer started directly,
 * sends the user straight to MainActivity. The app JSON is fetched through a retained worker
 * fragment, or read from the cached copy when offline, and parsed into the helpers held by the
 * application object. After that, the module batch and the menu and icon images are downloaded,
 * and the Parse login is checked. Every completion point calls startApplication, which launches
 * only once didDownloadModules, hasDelayed and didPreDownload are all set and isLaunching is still
 * clear. Download results come back through onPostExecute, keyed by the download id.
 */
package com.jalvora.id_270760132013458521;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvora.id_270760132013458521.application.navigationmodes.NavigationModeHandler;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.Network;
import com.jalvora.id_270760132013458521.application.util.APSApplicationHelper;
import com.jalvora.id_270760132013458521.application.util.APSImageView;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.application.util.ParseHandler;
import com.jalvora.id_270760132013458521.application.util.Response;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.application.util.WorkerFragmentApplication;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onesignal.OneSignal;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.pnikosis.materialishprogress.ProgressWheel;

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
 * Activity that is used for loading production apps and viewer apps.
 * Download all graphic assets and modules and guides the next activity start
 */
public class ApplicationLoader extends AppCompatActivity implements WorkerFragmentApplication.TaskCallback {

    /**
     * Launch gate set by modulesFinished, whether the module batch was downloaded, failed, or was
     * not needed.
     */
    private boolean didDownloadModules = false;
    private boolean imageShown = false;
    /**
     * Launch gate. Production apps set it as soon as setup runs; viewer builds wait for delayStart
     * to see the splash shown.
     */
    private boolean hasDelayed = false;
    /**
     * Set by back press; while true the splash watcher keeps polling and never schedules the
     * launch.
     */
    private boolean shouldCancel = false;

    private ApplicationSpottr applicationContext;
    private APSImageView imageViewSplash;
    private Handler mHandler;

    private JsonHelper.DesignHelper designHelper;
    private JsonHelper helper;
    private SharedPreferences prefs;
    private AlertDialog alertDialog;

    /**
     * Filled in startApp from the notification extra, the viewer intent or the string resource,
     * and used in every download URL and storage key.
     */
    private String APP_ID = "";
    private boolean IS_VIEWER;
    private WorkerFragmentApplication mWorkerFragment;
    private FragmentManager fm;

    private String fromNotificationModId = "";
    private String fromNotificationModType = "";
    private String fromNotificationAppID = "";
    private boolean doScreenshots = false;
    /**
     * One-shot guard for startApplication; it is also held while the background login recheck
     * runs.
     */
    private boolean isLaunching = false;
    /** The login check of startApplication has passed. */
    private boolean userMayLaunch = false;
    /**
     * Launch gate opened once every pre-download image has completed, or at once when there are
     * none or pre-download is off.
     */
    private boolean didPreDownload = false;
    /**
     * Stops preDownloadImages from starting a second batch while one is running; it is cleared
     * after the last image of a batch completes.
     */
    private boolean isWorking = false;
    ProgressBar progressBar;
    /**
     * Colour string from the design, passed to Color.parseColor to tint the progress bar and
     * wheel.
     */
    String dominantColor;

    /**
     * Splash visibility is recorded here and polled by delayStart. Only VISIBLE sets the flag (and
     * downloadAppGraphics, when there is no splash URL); nothing clears it.
     */
    APSImageView.OnVisibilityChangedListener onVisibilityChangedListener = new APSImageView.OnVisibilityChangedListener() {
        @Override
        public void visibilityChanged(int visible) {
            if (visible == View.VISIBLE)
                imageShown = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // A notification start brings the module id, type and target app. Any other start with
        // extras reads only the module id, and it turns on screenshots when the do_screenshots
        // extra is present, whatever its value.
        if (action != null && action.equals("com.appspotrviewer.fromnotification")) {
            fromNotificationModId = getIntent().getStringExtra("from_notification");
            fromNotificationModType = getIntent().getStringExtra("from_notification_type");
            fromNotificationAppID = getIntent().getStringExtra("for_app");
        } else if (getIntent().getExtras() != null) {
            fromNotificationModId = getIntent().getStringExtra("from_notification");
            doScreenshots = getIntent().getStringExtra("do_screenshots") != null;
        }

        fm = getFragmentManager();
        IS_VIEWER = getResources().getBoolean(R.bool.is_viewer);
        setContentView(R.layout.layout_applicationloader);
        progressBar = (ProgressBar) findViewById(R.id.applicationLoaderProgressBar);

        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }


        boolean fromScanner = getIntent().getBooleanExtra("from_viewer", false);
        // Only a viewer opened directly, not from the scanner and not for a notification's app,
        // skips loading and goes to MainActivity.
        if (IS_VIEWER && !fromScanner && fromNotificationAppID.isEmpty()) {
            Date date = new Date();
            prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
            long timeNow = date.getTime();
            long delay = prefs.getLong("last_start", 0);
            // last_start holds a time three hours ahead (10800000 ms = 3 × 3600 × 1000). For
            // example, a start at time T writes T+3h, so starts before T+3h leave rate_count
            // unchanged, and the first one after it adds one and moves the mark on again.
            if (delay == 0 || delay - timeNow < 0) {
                long threeHoursLater = date.getTime() + 10800000L;
                SharedPreferences.Editor edit = prefs.edit();

                edit.putLong("last_start", threeHoursLater);
                edit.apply();

                int ratecount = prefs.getInt("rate_count", 0);
                ratecount++;
                edit.putInt("rate_count", ratecount);
                edit.apply();
            }
            startViewer();
        } else {
            startApp();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The alert that onStop dismissed shows again when the user comes back.
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    private void startApp() {
        imageViewSplash = (APSImageView) findViewById(R.id.applicationloader_splash);
        applicationContext = (ApplicationSpottr) getApplicationContext();

        // The APP_ID source decides the prefs file. Notification and viewer starts share
        // "jalvora"; a production app uses a file named after its own id.
        if (!fromNotificationAppID.isEmpty()) {
            APP_ID = fromNotificationAppID;
            prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
        } else if (IS_VIEWER) {
            APP_ID = getIntent().getStringExtra("app_id");
            OneSignal.sendTag("id", APP_ID);
            prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);
        } else {
            APP_ID = getString(R.string.app_id);
            prefs = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
            setSplashScreenProductionApp();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_id", APP_ID);
        editor.apply();

        // Reuses a worker fragment still registered under its tag, and adds a new one only when
        // none is found.
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        if (mWorkerFragment == null) {
            // add the fragment
            mWorkerFragment = WorkerFragmentApplication.getInstance();
            fm.beginTransaction().add(mWorkerFragment, "worker_fragment").commit();
        }

        // Binds the fragment to this activity at once, using the onAttach overload the platform
        // level offers: the Activity one below API 23 and the Context one from API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mWorkerFragment.onAttach(this);
        } else {
            mWorkerFragment.onAttach((Context) this);
        }
        // Routes the fragment's results to onPostExecute and the other TaskCallback methods here.
        mWorkerFragment.setWorkerCallbacks(this);

        // With a connection the fresh app JSON is requested under DOWNLOAD_ID_APP; without one,
        // only the stored copy can be used.
        if (Network.isUserConnected(this)) {
            startDownload(new String[]{getString(R.string.api_base_url) + getString(R.string.api_app_url) + "/" + APP_ID}, null, DOWNLOAD_ID_APP);
        } else {
            tryCacheMethod();
        }
    }

    /**
     * Sets up from the stored app JSON. If there is none, it shows an alert that cannot be
     * cancelled, and its OK leads to finizh.
     */
    private void tryCacheMethod() {
        String app = APSApplicationHelper.getAppString(this, APP_ID);

        if (!TextUtils.isEmpty(app)) {
            doInitialSetup(app);
        } else {
            AlertDialog.Builder alertBuilder;
            alertBuilder = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alert_unknown_error))
                    .setTitle(getString(R.string.alert_title))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finizh();
                        }
                    })
                    .setCancelable(false);
            // Kept in the field so onStop can dismiss the alert and onStart can show it again.
            alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Picks the bundled splash drawable for phone or tablet and for orientation by comparing
     * screen width and height. A square screen, where x equals y, falls into the landscape branch.
     */
    private void setSplashScreenProductionApp() {
        imageViewSplash.setVisibility(View.VISIBLE);
        imageViewSplash.setScaleType(ImageView.ScaleType.FIT_XY);
        int scrX = Units.getScreenSize(this).getX();
        int scrY = Units.getScreenSize(this).getY();
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            if (scrX < scrY) {
                imageViewSplash.setImageResource(R.drawable.phone_splash_port);
            } else {
                imageViewSplash.setImageResource(R.drawable.phone_splash_land);
            }
        } else {
            if (scrX < scrY) {
                imageViewSplash.setImageResource(R.drawable.tablet_splash_port);
            } else {
                imageViewSplash.setImageResource(R.drawable.tablet_splash_land);
            }
        }
    }

    private void startViewer() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * shouldCancel stops the splash watcher from scheduling a launch. A viewer also reopens
     * MainActivity in a fresh task before the normal back handling.
     */
    @Override
    public void onBackPressed() {
        shouldCancel = true;
        if (IS_VIEWER) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Removes the worker fragment whenever the activity pauses, looking it up by tag if the
        // field is still empty.
        if (mWorkerFragment == null) {
            mWorkerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
        }
        if (mWorkerFragment != null) {
            fm.beginTransaction().remove(mWorkerFragment).commit();
        }
        super.onPause();
    }

    /**
     * Closes any open alert. A viewer returns to MainActivity in a new task; a production app just
     * finishes.
     */
    private void finizh() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (IS_VIEWER) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            finish();
        }
    }

    /**
     * Request kinds told apart in onPostExecute; results with any other id are ignored.
     */
    private static final int DOWNLOAD_ID_APP = 343633;
    private static final int DOWNLOAD_ID_MODULES = 434849;

    /**
     * Parses the same JSON twice, once into JsonHelper and once into ModuleHelper, and stores both
     * on the application object. An empty argument falls back once to the cached copy; since that
     * copy is non-empty, the recursive call parses it and cannot recurse again.
     */
    private void doInitialSetup(String app) {
        if (!TextUtils.isEmpty(app)) {
            Gson gson = new GsonBuilder().create();

            applicationContext.setHelper(gson.fromJson(app, JsonHelper.class));
            applicationContext.setModuleHelper(gson.fromJson(app, ModuleHelper.class));
        } else {
            String appRetry = APSApplicationHelper.getAppString(this, APP_ID);

            if (!TextUtils.isEmpty(appRetry)) {
                doInitialSetup(appRetry);
            } else {
                AlertDialog.Builder alertBuilder;
                alertBuilder = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.alert_unknown_error))
                        .setTitle(getString(R.string.alert_title))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finizh();
                            }
                        })
                        .setCancelable(false);
                alertDialog = alertBuilder.create();
                alertDialog.show();
                // No app to set up: the alert's OK is the only way on.
                return;
            }
        }

        helper = applicationContext.getHelper();
        designHelper = applicationContext.getDesignHelper();
        List<ModuleHelper.Modules> moduleHelper = applicationContext.getModuleHelper();
        // Derives one colour from the design and applies it to both progress drawables and to the
        // wheel, if the layout has one.
        dominantColor = Util.findDominantColor(designHelper);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(dominantColor), PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor(dominantColor), PorterDuff.Mode.SRC_IN);
        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.applicationLoaderProgressWheel);
        if (progressWheel != null) {
            progressWheel.setBarColor(Color.parseColor(dominantColor));
        }

        // A viewer shows the downloaded splash and waits for it. A production app already shows
        // its bundled splash, so that gate opens here.
        if (IS_VIEWER) {
            downloadAppGraphics();
        } else {
            hasDelayed = true;
        }

        // pUser stays null when the helper's Parse flag is true, and the login check below then
        // reports that no login is needed.
        ParseUser pUser = null;
        if (!helper.shouldFuckParse()) {
            applicationContext.initializeParse(helper.getP_secret(), helper.getP_key());
            pUser = ParseHandler.getOrCreateParseUser(this, helper.getId());
        }

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> content = new ArrayList<>();
        ModulesList modulesList = new ModulesList();
        boolean skipModuleDownload = true;
        // skipModuleDownload stays true only if every module whose type resolves already has a
        // stored copy; one missing copy triggers the batch download. A module that throws
        // NullPointerException in its type lookup has no effect on the flag.
        for (int i = 0; i < moduleHelper.size(); i++) {
            String id = moduleHelper.get(i).getId();
            ids.add(id);
            try {
                content.add(modulesList.getModuleForKey(moduleHelper.get(i).getMod_type()).getClassName());
                if (ModuleHandler.getModule(this, id, APP_ID) == null) {
                    skipModuleDownload = false;
                }
            } catch (NullPointerException e) {
                // Only the id was added for the unknown type, and it is the last entry.
                ids.remove(ids.size() - 1);
            }
        }

        // Either way modulesFinished eventually runs, which opens the module gate and starts the
        // image pre-download.
        if (!skipModuleDownload) {
            startModuleDownload(DOWNLOAD_ID_MODULES);
        } else {
            modulesFinished();
        }

        // The login check asks the Parse server, so it runs off the main thread.
        final ParseUser user = pUser;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no Parse user, login is never required here.
                final boolean shouldLogin = user != null && userShouldLogin(user);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldLogin) {
                            startLoginActivity();
                        } else {
                            startApplication();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * This is called from many places and acts only once every gate is open. isLaunching makes the
     * launch one-shot. With Parse on, the login check runs again, in the background, and the
     * launch does not happen while login is needed.
     */
    private void startApplication() {
        // Returns silently while any gate is closed, so the early calls made by onPostExecute and
        // modulesFinished are harmless.
        if (didDownloadModules && hasDelayed && !isLaunching && didPreDownload) {
            // When Parse is on and no check has passed yet, the user is re-fetched by APP_ID and
            // checked again. If login is still needed, isLaunching is cleared and nothing
            // launches.
            if (!helper.shouldFuckParse() && !userMayLaunch) {
                // The login check asks the Parse server, so it runs off the main thread; isLaunching
                // holds other attempts meanwhile, and the launch is tried again once it passed.
                isLaunching = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ParseUser pUser = ParseHandler.getOrCreateParseUser(ApplicationLoader.this, APP_ID);
                        final boolean shouldLogin = userShouldLogin(pUser);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLaunching = false;
                                if (!shouldLogin) {
                                    userMayLaunch = true;
                                    startApplication();
                                }
                            }
                        });
                    }
                }).start();
                return;
            }

            // Set before the launch so that any later call, from another completion callback, does
            // nothing.
            isLaunching = true;
            Class launchClass;
            prefs.getBoolean("MRCAP_registered", false);
            prefs.getBoolean("mrcap_has_skipped_login", false);

            // The menu layout of the design decides which navigation activity class is started.
            launchClass = NavigationModeHandler.getClassForNavMode(designHelper.getMenu().getLayout());

            Intent i = new Intent(this, launchClass);
            try {
                // commitAllowingStateLoss lets the removal go through even when the activity state
                // has already been saved. Any IllegalStateException is only logged, so the launch
                // still goes ahead.
                fm.beginTransaction().remove(mWorkerFragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // dl_url carries the app id. The notification extras may be empty strings or null,
            // depending on how the activity was started.
            i.putExtra("dl_url", APP_ID);
            i.putExtra("from_notification", fromNotificationModId);
            i.putExtra("from_notification_type", fromNotificationModType);
            i.putExtra("do_screenshots", doScreenshots);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Gathers the non-empty URLs of the landscape and portrait menu backgrounds, the logo and each
     * module icon, then downloads them through ASBmpHandler under this app id.
     */
    private void preDownloadImages(JsonHelper.DesignHelper designHelper, List<ModuleHelper.Modules> moduleHelperModules) {
        if (!isWorking) {
            isWorking = true;
            ArrayList<String> urls = new ArrayList<>();
            String backgroundPort = designHelper.getMenu().getBackground_image().getPortrait().getUrl();
            String backgroundLand = designHelper.getMenu().getBackground_image().getLandscape().getUrl();
            String logo = designHelper.getMenu().getLogo().getUrl();
            if (!TextUtils.isEmpty(backgroundLand)) {
                urls.add(backgroundLand);
            }
            if (!TextUtils.isEmpty(backgroundPort)) {
                urls.add(backgroundPort);
            }
            if (!TextUtils.isEmpty(logo)) {
                urls.add(logo);
            }
            for (ModuleHelper.Modules module : moduleHelperModules) {
                if (!TextUtils.isEmpty(module.getIcon().getUrl())) {
                    urls.add(module.getIcon().getUrl());
                }
            }

            if (urls.size() == 0) {
                progressBar.setMax(1);
                progressBar.setProgress(1);
                didPreDownload = true;
                startApplication();
            } else {
                // Every completion removes one entry, whichever URL finished. For example, with
                // three URLs the third completion empties the list, opens the gate and calls
                // startApplication.
                final ArrayList<String> modulesLeft = new ArrayList<String>(urls);
                progressBar.setIndeterminate(false);
                // The bar counts finished downloads. For example, 5 URLs give max 5 and +1 per
                // completion. A URL listed twice is counted twice but stored once.
                progressBar.setMax(modulesLeft.size());
                progressBar.setProgress(0);

                for (String url : urls) {
                    new ASBmpHandler.Builder(this, APP_ID)
                        .withUrl(url)
                        .setOnDownloadCompleteListener(new ASBmpHandler.OnDownloadCompletedListener() {
                            @Override
                            public void downloadComplete(File loadedImage) {
                                progressBar.setProgress(progressBar.getProgress() + 1);
                                modulesLeft.remove(0);
                                if (modulesLeft.size() < 1) {
                                    didPreDownload = true;
                                    startApplication();
                                    isWorking = false;
                                }
                            }
                        })
                        .build();
                }
            }
        }
    }

    /**
     * A null user always needs login and is created here. An empty auth_type never needs login.
     * Otherwise the user must belong to the "auth" role, and any ParseException leaves
     * pUserLoggedIn null, so login is required. getFirst() blocks the calling thread, so callers
     * run this off the main thread.
     */
    private boolean userShouldLogin(ParseUser parseUser) {
        boolean shouldLogin = true;
        if (parseUser == null) {
            ParseHandler.getOrCreateParseUser(this, APP_ID);
        } else {
            if (helper.getAuth_type().isEmpty()) {
                shouldLogin = false;
            } else {
                ParseQuery<ParseRole> parseRoleQuery = ParseRole.getQuery();
                parseRoleQuery.whereEqualTo("name", "auth");
                ParseRole parseRole;
                ParseUser pUserLoggedIn = null;
                try {
                    parseRole = parseRoleQuery.getFirst();
                    ParseRelation<ParseUser> userParseRelation = parseRole.getUsers();
                    ParseQuery<ParseUser> parseQueryUser = userParseRelation.getQuery();
                    // Narrows the members of the "auth" role to this user's object id. No match,
                    // or a failing query, ends with pUserLoggedIn null, and then login is
                    // required.
                    parseQueryUser.whereEqualTo("objectId", parseUser.getObjectId());
                    pUserLoggedIn = parseQueryUser.getFirst();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                shouldLogin = ((pUserLoggedIn == null));
            }
        }
        return shouldLogin;
    }

    /**
     * Goes through the same gates as a normal start. Inside startApplication the background
     * recheck holds the launch for as long as login is still needed.
     */
    private void startLoginActivity() {
        startApplication();
    }

    /**
     * Splash item 0 is used in portrait and item 1 in landscape. The chosen image is loaded into
     * the splash view, filled to the screen size converted to dp, and then the delayed start
     * begins.
     */
    private void downloadAppGraphics() {
        ASBmpHandler.Builder bmpBuilder;

        bmpBuilder = new ASBmpHandler.Builder(this, helper.getId());
        JsonHelper.Image[] splashScreen = designHelper.getSplash().getItems();

        int orientation = getResources().getConfiguration().orientation;
        imageViewSplash.setOnVisibilityChangedListener(onVisibilityChangedListener);

        String url;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            url = splashScreen[1].getUrl();
        } else {
            url = splashScreen[0].getUrl();
        }
        if (url != null && !url.isEmpty()) {
            bmpBuilder.withUrl(url)
                    .intoImageView(imageViewSplash)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(Units.actualWidthToDP(this, Units.getScreenSize(this).getX()), Units.actualWidthToDP(this, Units.getScreenSize(this).getY()));
            bmpBuilder.build();
        } else {
            // No splash to wait for: the watcher goes on as if it had shown.
            imageShown = true;
        }

        delayStart();
    }

    /**
     * The watcher first runs after 250 ms and then every 1500 ms until the splash has shown and
     * back was not pressed. It then posts the launch 2000 ms later. For example, a splash shown at
     * 600 ms is seen at the 1750 ms check, and startApplication runs at 3750 ms.
     */
    private void delayStart() {
        mHandler = new Handler();
        final Runnable startAppRunnable = new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(this);
                startApplication();
            }
        };
        Runnable splashWatcher = new Runnable() {
            @Override
            public void run() {
                if (imageShown) {
                    // Set before the cancel test, so hasDelayed opens even after a back press;
                    // only the scheduling of the launch is held back.
                    hasDelayed = true;
                }
                if (shouldCancel || !imageShown) {
                    mHandler.postDelayed(this, 1500);
                } else {
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(startAppRunnable, 2000);
                }
            }
        };

        mHandler.postDelayed(splashWatcher, 250);
    }

    private void startDownload(String[] url, HashMap<String, Date> updatedAts, int type) {
        // The worker also receives the viewer flag from resources; updatedAts is always null from
        // this class.
        mWorkerFragment.startDownload(url, updatedAts, type, getResources().getBoolean(R.bool.is_viewer));
    }

    private void startModuleDownload(int typeOfModule) {
        // One batch request returns every module of the app, and saveModules stores the result.
        String baseURL = getString(R.string.api_base_url) + getString(R.string.api_modules_url) + getString(R.string.api_batch_url) + "/" + APP_ID;
        startDownload(new String[]{baseURL}, null, typeOfModule);
    }

    /**
     * Hides the alert while the activity is not visible; onStart shows it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The splash watcher and the launch it schedules end with the activity.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPostExecute(Response[] responses, int kindOfDownload) {
        // DOWNLOAD_ID_APP is handled without an isFinishing check, unlike the module batch.
        switch (kindOfDownload) {
            case DOWNLOAD_ID_APP:
                // A non-OK app response falls back to the cached copy and its alert path. The
                // startApplication call after it returns early unless every gate is already open.
                if (responses[0].getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Kept as the cached copy that an offline start reads (APSApplicationHelper); an
                    // empty body keeps the copy there is, which doInitialSetup then falls back to.
                    if (!TextUtils.isEmpty(responses[0].getResult())) {
                        Util.saveJson(this, APP_ID, APP_ID, responses[0].getResult());
                    }
                    doInitialSetup(responses[0].getResult());
                } else {
                    tryCacheMethod();
                }
                startApplication();
                break;
            case DOWNLOAD_ID_MODULES:
                if (!isFinishing()) {
                    // A failed batch still marks modules as done, so the launch is never blocked;
                    // the module copies already stored are used.
                    if (responses[0].getResponseCode() != HttpURLConnection.HTTP_OK) {
                        modulesFinished();
                        startApplication();
                    } else {
                        // Refills the helpers from the application object when this result arrives
                        // before this activity has read them.
                        if (helper == null) {
                            helper = applicationContext.getHelper();
                            designHelper = applicationContext.getDesignHelper();
                        }

                        // The module gate opens, and images start, before the fresh modules are
                        // written by saveModules.
                        modulesFinished();
                        try {
                            saveModules(responses[0].getResult());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startApplication();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Expects a JSON array of objects that each have an "id", and stores each one under APP_ID. An
     * empty string stores nothing. A bad entry throws to the caller, and the entries before it
     * stay saved.
     */
    private void saveModules(String jsonString) throws JSONException {
        if (!TextUtils.isEmpty(jsonString)) {
            JSONArray jsArr = new JSONArray(jsonString);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject mod = jsArr.getJSONObject(i);
                String modID = mod.getString("id");
                ModuleHandler.saveModule(this, APP_ID, modID, mod);
            }
        }
    }

    /**
     * Always opens the module gate. It then either starts the image pre-download or, when that is
     * turned off, opens the image gate directly, and tries a launch.
     */
    private void modulesFinished() {
        didDownloadModules = true;
        // "pre_download" in the "jalvora" prefs defaults to true. When it is off, images are
        // skipped and the gate opens at once.
        boolean canPreDownload = getSharedPreferences("jalvora", Context.MODE_PRIVATE).getBoolean("pre_download", true);
        if (canPreDownload) {
            preDownloadImages(designHelper, applicationContext.getModuleHelper());
        } else {
            didPreDownload = true;
        }
        startApplication();
    }

    /**
     * Plain string and POST callbacks are no-ops here, because this activity only issues the two
     * download kinds above.
     */
    @Override
    public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {}

    @Override
    public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {}
}
