package com.jalvora.id_270760132013458521;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.application.util.ParseHandler;
import com.jalvora.id_270760132013458521.application.util.push.NotificationOpenedHandler;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * In this class one signal and crashlytics get initialized. It loads {@link JsonHelper}, {@link com.jalvora.id_270760132013458521.application.util.ModuleHelper},
 * and it also initializes Parse with the saved keys, if there are any.
 */
public class ApplicationSpottr extends Application {

    private JsonHelper helper;
    private List<ModuleHelper.Modules> moduleHelper;
    private JsonHelper.DesignHelper designHelper;
    private SharedPreferences prefs;

    /**
     * Here one signal, crashlitycs get configured. The preferences are chosen depending on whether it's a viewer app.
     * If a parse key and secret are saved, it will startup parse with them.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationOpenedHandler(this)).init();
        Fabric.with(this, new Crashlytics());

        // The prefs file decides where the Parse keys and app_id are read from. Viewer builds
        // share one "jalvora" file, and other builds use a file named after their bundled app id.
        if (!this.getResources().getBoolean(R.bool.is_viewer)) {
            prefs = this.getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);
        } else {
            prefs = this.getSharedPreferences("jalvora", Context.MODE_PRIVATE);
        }

        String parseKey = prefs.getString("parse_key", "");
        String parseSecret = prefs.getString("parse_secret", "");

        // Parse starts only when both values were saved earlier, so a first launch with nothing
        // stored skips Parse entirely.
        if (!parseKey.isEmpty() && !parseSecret.isEmpty()) {
            initializeParse(parseSecret, parseKey);
        }


    }

    /**
     * Here parse gets initialized or reinitialized with the received secrets, which are then saved to the preferences
     *
     * @param secret host secret for parse
     * @param key    key for parse
     */
    void initializeParse(String secret, String key) {
        // Tears down any earlier Parse setup so that initialize can run again with new keys.
        destroyParse();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(key)
                .clientKey(secret)
                .server(getString(R.string.parse_server_url))
                .build());
        // The subscription to "global" is attempted only after the installation saves; a failed
        // save is only logged.
        ParseHandler.saveParseInstallation(this, new ParseHandler.ParseCallBackHandler() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("PARSEINSTALLATION", "(oncreate) parse installation failed: " + e.getMessage());
                } else {
                    ParseHandler.subscribeToChannel(ApplicationSpottr.this, "global");
                }
            }
        });

        // Storing the keys lets the next onCreate restart Parse without receiving them again.
        SharedPreferences.Editor prefsEdit = prefs.edit();

        prefsEdit.putString("parse_secret", secret);
        prefsEdit.putString("parse_key", key);
        prefsEdit.apply();
    }

    /**
     * Parse.destroy() is package-private in the Parse SDK, so it is reached through reflection.
     */
    private static void destroyParse() {
        try {
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.e("PARSE", "could not reset Parse: " + e);
        }
    }

    public List<ModuleHelper.Modules> getModuleHelper() {

        // Loaded once and then cached; later calls return the same list.
        if (moduleHelper == null) {
            String id = prefs.getString("app_id", "");

            // An empty stored id falls back to the bundled id only outside viewer builds; in a
            // viewer build the id stays empty.
            if (id.isEmpty() && !this.getResources().getBoolean(R.bool.is_viewer)) {
                id = this.getString(R.string.app_id);
            }

            String jsonApp = getStringFromFile(getAppFile(id));

            Gson gson = new Gson();
            setModuleHelper(gson.fromJson(jsonApp, ModuleHelper.class));
        }
        return moduleHelper;
    }

    public void setModuleHelper(ModuleHelper moduleHelper) {
        // A null helper (no app JSON stored yet) leaves the list unset, as setHelper does.
        if (moduleHelper != null) {
            this.moduleHelper = checkModules(moduleHelper.getModules());
        }

    }


    /**
     * Drops every module whose mod_type has no entry in ModulesList, using the
     * NullPointerException as the not-found signal.
     */
    private ArrayList<ModuleHelper.Modules> checkModules(List<ModuleHelper.Modules> modules) {
        ModulesList modulesList = new ModulesList();

        for (int i = 0; i < modules.size(); i++) {
            try {
                modulesList.getModuleForKey(modules.get(i).getMod_type()).getClassName();
            } catch (NullPointerException e) {
                Log.e(ApplicationSpottr.class.toString(), "Could not find module in : '" + modules.get(i).getMod_type() + "' in <ModulesList>, removing from list");
                // Removing an entry shifts later entries down, so the recursive call re-checks the
                // shortened list.
                modules.remove(i);
                e.printStackTrace();
                checkModules(modules);
            }
        }


        // The caller's list is also changed in place; the returned list is a new ArrayList over
        // the same entries.
        return new ArrayList<>(modules);
    }

    public JsonHelper getHelper() {

        if (helper == null) {
            String id = prefs.getString("app_id", "");

            if (id.isEmpty() && !this.getResources().getBoolean(R.bool.is_viewer)) {
                id = this.getResources().getString(R.string.app_id);
            }

            String jsonApp = getStringFromFile(getAppFile(id));
            // Tags crash reports with the app id that was actually loaded, including the fallback
            // id.
            Crashlytics.setUserIdentifier(id);
            Crashlytics.setString("APP_ID", id);
            Crashlytics.log("APP_ID: " + id);

            Gson gson = new Gson();
            setHelper(gson.fromJson(jsonApp, JsonHelper.class));
        }
        return helper;

    }

    /**
     * Unsubscribing from a parse channel with the {@link ParsePush} method.
     *
     * @param channel the channel to unsubscribe.
     */
    public void unsubscribeFromPushChannel(String channel) {

        ParsePush.unsubscribeInBackground(channel, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("PARSEPUSH", "Error removing sub: " + e.getMessage());
                }
            }
        });

    }

    public void setHelper(JsonHelper helper) {
        this.helper = helper;
        // A null helper leaves the previous designHelper in place.
        if (helper != null) {
            this.designHelper = helper.getDesign();
        }
    }

    public JsonHelper.DesignHelper getDesignHelper() {

        if (designHelper == null) {
            String id = prefs.getString("app_id", "");

            if (id.isEmpty() && !this.getResources().getBoolean(R.bool.is_viewer)) {
                id = this.getString(R.string.app_id);
            }

            String jsonApp = getStringFromFile(getAppFile(id));

            Gson gson = new Gson();
            setHelper(gson.fromJson(jsonApp, JsonHelper.class));
            // If parsing gave null, getHelper reads and parses the file again.
            if (getHelper() != null) {
                designHelper = getHelper().getDesign();
            }
        }
        return designHelper;

    }


    private File getAppFile(String appID) {
        // The file lives in a private directory named after the app id, for example
        // "<id>_json.json" inside it.
        File path = this.getDir(appID, Context.MODE_PRIVATE);
        return new File(path, appID + "_json.json");
    }

    private String getStringFromFile(File jsonFile) {
        try {
            FileReader fileReader = new FileReader(jsonFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();
            String received;
            // readLine drops line breaks, so the result is the file's lines joined with no
            // separators.
            while ((received = bufferedReader.readLine()) != null)
                stringBuilder.append(received);
            fileReader.close();
            bufferedReader.close();
            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file is missing or unreadable, so callers get null.
        return null;
    }
}
