/*
 * Keeps the Parse SDK's current user and installation tied to a session token stored in
 * SharedPreferences under "sessiontoken_" + appID. getOrCreateParseUser checks the cached current
 * user against that token and tries to restore the user with become. If no user results, it signs
 * up a new one whose username and password are the same random UUID, then stores the new token.
 * subscribeToChannel subscribes the installation to a push channel; on failure it deletes the
 * SDK's on-disk installation files and saves the installation again. Sign-up, log-in and become
 * block the calling thread, while the saves run in the background.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvora.id_270760132013458521.R;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.UUID;

public final class ParseHandler {

    /**
     * Starts an asynchronous save; callback may be null, otherwise it receives the save's
     * exception, which is null on success.
     */
    public static void saveParseInstallation(final Context context, final ParseCallBackHandler callback) {
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (callback != null) {
                    callback.done(e);
                }
            }
        });
    }

    public static void subscribeToChannel(final Context context, final String channel) {
        ParsePush.subscribeInBackground(channel, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                // On failure the cached installation files are removed and a new save starts with
                // no callback; the subscription itself is not retried.
                if (e != null) {
                    Log.e("PARSEPUSH", "Error subscribing: " + e.getMessage() + "\n" + e.getCause());

                    deleteParseInstallationCache(context);

                    saveParseInstallation(context, null);
                }
                else {

                    // After a successful subscription the installation is saved once more, and a
                    // failure here is only logged.
                    ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Log.e("PARSEINSTALLATION","(subscribe) parse installation failed: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     *
     * @param context
     * @return \b ParseUser if one exists or can be created, else null
     */
    public static ParseUser getOrCreateParseUser(Context context, String appID) {
        // get usertoken

        SharedPreferences sharedPrefs = context.getSharedPreferences(appID, Context.MODE_PRIVATE);
        // An empty string means no token has been stored yet for this appID, which disables the
        // become path below.
        String sessiontoken = sharedPrefs.getString("sessiontoken_" + appID, "");

        ParseUser pUser;
        pUser = ParseUser.getCurrentUser();

        // if ParseUser exists, make sure it matches session token (could be somehow overwritten by cache). else log out it
        if (pUser != null && !pUser.getSessionToken().equals(sessiontoken)) {
            ParseUser.logOut();
            // The current user is read again after logging out so that pUser reflects the SDK's
            // state, not the discarded user.
            pUser = ParseUser.getCurrentUser();
        }

        // if session token set, but no user is logged in, or user is not matching session token
        if ((!sessiontoken.isEmpty() && pUser == null) || (pUser != null && !sessiontoken.isEmpty() && !pUser.getSessionToken().equals(sessiontoken))) {
            // If become throws, pUser keeps its earlier value, and a new user is created below
            // only when that value is null.
            try {
                pUser = ParseUser.become(sessiontoken);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        if (pUser == null) {
            // This can still be null once five creation attempts have failed.
            pUser = createParseUser(context, appID);

            // The save is fire-and-forget, and the value read from "user" is discarded.
            ParseInstallation.getCurrentInstallation().saveInBackground();
            ParseInstallation.getCurrentInstallation().get("user");
        }

        return pUser;
    }

    /**
     * Creates a new Parse User
     * @param context
     * @param appID
     * @return \b ParseUser if creation was successful, else null
     */
    private static ParseUser createParseUser(Context context, String appID) {
        return createParseUser(context, appID, 0);
    }

    /**
     * Creates a new Parse User
     * @param context
     * @param appID
     * @return \b ParseUser if creation was successful, else null
     */
    private static ParseUser createParseUser(Context context, String appID, int nCalls) {
        // Caps the recursion: attempts run with nCalls 0 through 4, and the fifth failure returns
        // null.
        if (nCalls >= 5) {
            return null;
        }

        // One UUID serves as both username and password, so the log-in fallback can reuse the same
        // pair.
        String token = UUID.randomUUID().toString();
        String username = token;
        String password = token;

        ParseUser parseUser = new ParseUser();
        parseUser.setUsername(username);
        parseUser.setPassword(password);
        parseUser.put("device", (context.getResources().getBoolean(R.bool.is_tablet) ? "Android Tablet" : "Android Phone"));
        parseUser.put("mode", context.getResources().getBoolean(R.bool.is_viewer) ? "Viewer" : "Application");
        try {
            parseUser.signUp();
        } catch (ParseException e) {
            Log.e("ParseHandler.class", "Could not sign up Parse User");
            e.printStackTrace();

            // If sign-up fails, logging in with the same credentials is tried; if that also fails,
            // a fresh UUID is tried with nCalls + 1.
            try {
                ParseUser.logIn(username, password);
            } catch (ParseException e1) {
                e1.printStackTrace();
                Log.e("ParseHandler.class", "Failed login parse user fallback");

                return createParseUser(context, appID, nCalls + 1);
            }
        }

        // Reached only after sign-up or log-in succeeded; the stored token is what later
        // getOrCreateParseUser calls compare against.
        SharedPreferences sharedPrefs = context.getSharedPreferences(appID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("sessiontoken_" + appID, ParseUser.getCurrentUser().getSessionToken());
        editor.apply();

        return ParseUser.getCurrentUser();
    }

    public static boolean deleteParseInstallationCache(Context context) {
        boolean success = false;

        // The parent of the cache directory is the app's data directory, where the SDK keeps its
        // app_Parse folder.
        File mRepository = new File(context.getCacheDir().getParent(), "app_Parse");
        File installationId = new File(mRepository, "installationId");
        File currentInstallation = new File(mRepository, "currentInstallation");


        if (installationId.exists()) {
            // success is still false here, so this branch simply records whether the delete
            // worked.
            if (success || installationId.delete()) {
                success = true;
            } else {
                success = false;
            }
        }

        if (currentInstallation.exists()) {
            // currentInstallation is deleted whether or not installationId was there; success
            // means that neither file is left.
            if (currentInstallation.delete() && !installationId.exists()) {
                success = true;
            } else {
                success = false;
            }
        }

        // Returns false when neither file existed.
        return success;
    }

    /**
     * Callback for saveParseInstallation; e is null when the save succeeded.
     */
    public interface ParseCallBackHandler {
        public void done(ParseException e);
    }
}
