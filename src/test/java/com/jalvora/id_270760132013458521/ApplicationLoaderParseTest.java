/*
 * Drives full app starts under Robolectric against a local Parse server and checks the Parse side
 * of the start: the current user, its stored session token, the installation's channels, and
 * whether the auth role lets the app open. Each test sets PARSE_VARIANT through AppDriver before
 * starting. The two auth_type tests first cache a modified app JSON and go offline, so the loader
 * reads that copy. The private parse helper calls the server directly with the master key to
 * create users, look up roles and check results, and the @After method puts the default variant
 * back.
 */
package com.jalvora.id_270760132013458521;

import android.app.Activity;
import android.content.Context;

import com.jalvora.id_270760132013458521.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static com.jalvora.id_270760132013458521.ApplicationLoaderTest.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Parse path of the start: Parse set up with the app JSON's keys, a user created or restored,
 * and with auth_type set the role "auth" decides whether the app opens. The app has no modules
 * here, so the modules' own Parse paths (their tests) play no part.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderParseTest {

    /**
     * Base URL to which the parse helper appends REST paths such as /users or /roles.
     */
    private static final String PARSE = "http://127.0.0.1:1337/parse";
    /**
     * Passed to AppDriver.variant before each start here: Parse on, modules off.
     */
    private static final String PARSE_VARIANT = "{\"parse\":true,\"modules\":false}";

    /**
     * Runs after every test, failing ones included, so the Parse variant does not carry over into
     * later tests.
     */
    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    @Test
    public void parseStartCreatesTheUserAndOpensTheApp() throws Exception {
        AppDriver.variant(PARSE_VARIANT);
        AppDriver d = new AppDriver();
        // Allows up to 30000 ms for the start to reach an activity, which is returned for the type
        // check.
        Activity a = d.start(null, 30000);
        // Gives the main looper 1500 ms more, so work posted after the navigation activity opened
        // has run before the assertions.
        d.idle(1500);

        assertTrue(a instanceof MainViewAppSlidingMenu);
        ParseUser user = ParseUser.getCurrentUser();
        assertNotNull(user.getObjectId());
        // Confirms the user also exists on the server. parse() adds the HTTP status to the answer,
        // so 200 means the server knows this object id.
        assertEquals(200, parse("GET", "/users/" + user.getObjectId(), null).getInt("status"));
        // The token is stored in the preferences named by the app id, under "sessiontoken_" plus
        // the app id. A missing entry reads as "" and fails the check.
        assertEquals(user.getSessionToken(), a.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
                .getString("sessiontoken_" + APP_ID, ""));
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("global"));
    }

    /**
     * The API's variants cannot set auth_type, so the start reads an app JSON with auth_type set
     * from the cache (offline).
     */
    @Test
    public void withAuthTypeAUserOutsideTheAuthRoleStaysOnTheLoader() throws Exception {
        // Sets the Parse variant, caches an app JSON with auth_type and turns connectivity off, in
        // that order.
        cacheAppWithAuthType();

        // Only 8000 ms: the start is expected to stop on the loader, so there is nothing longer to
        // wait for.
        Activity a = new AppDriver().start(null, 8000);

        assertTrue(a instanceof ApplicationLoader);
        // A user is still created or restored even though the role check keeps the app closed.
        assertNotNull(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void withAuthTypeAUserInTheAuthRoleOpensTheApp() throws Exception {
        cacheAppWithAuthType();
        // System.nanoTime makes the username unique, so repeated runs against the same server
        // don't collide with an existing user.
        JSONObject user = parse("POST", "/users", "{\"username\":\"member-" + System.nanoTime() + "\",\"password\":\"pw\"}");
        // Takes the first role named auth. getJSONObject(0) throws if the server has no such role,
        // which fails the test before the start.
        String roleId = parse("GET", "/roles?where=" + URLEncoder.encode("{\"name\":\"auth\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0).getString("objectId");
        // An AddRelation operation adds the new user to the role's users relation without
        // replacing its other members.
        parse("PUT", "/roles/" + roleId, "{\"users\":{\"__op\":\"AddRelation\",\"objects\":[{\"__type\":\"Pointer\","
                + "\"className\":\"_User\",\"objectId\":\"" + user.getString("objectId") + "\"}]}}");
        // Stores the new user's token under the key the start reads. commit() is synchronous, so
        // the value is written before the start begins.
        RuntimeEnvironment.getApplication().getSharedPreferences(APP_ID, Context.MODE_PRIVATE).edit()
                .putString("sessiontoken_" + APP_ID, user.getString("sessionToken")).commit();

        Activity a = new AppDriver().start(null, 30000);

        assertTrue(a instanceof MainViewAppSlidingMenu);
        // The current user is the one created above, which shows the start restored it from the
        // stored token instead of creating another.
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    /**
     * The variant is set first, so the fetched and cached app JSON is the Parse variant, with
     * auth_type "auth" added on top.
     */
    private static void cacheAppWithAuthType() throws Exception {
        AppDriver.variant(PARSE_VARIANT);
        JSONObject app = new JSONObject(AppDriver.request("GET", AppDriver.API + "/apps/" + APP_ID, null));
        app.put("auth_type", "auth");
        ApplicationLoaderTest.cache(APP_ID, app.toString());
        ApplicationLoaderTest.offline();
    }

    /**
     * A request to the Parse server with the master key; the answer with its HTTP status added.
     */
    private static JSONObject parse(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PARSE + path).openConnection();
        c.setRequestMethod(method);
        // Application id and master key headers. The master key lets the helper read roles and
        // change their relations regardless of access rules.
        c.setRequestProperty("X-Parse-Application-Id", "jalvora");
        c.setRequestProperty("X-Parse-Master-Key", "jalvora-master");
        // A null body sends no payload and no Content-Type, as in the GET calls here.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // getResponseCode sends the request. An error status does not throw here, so the body is
        // then read from the error stream.
        int status = c.getResponseCode();
        // The \A delimiter makes next() return the whole stream as one token. An empty body gives
        // no token and becomes {}.
        Scanner s = new Scanner(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        JSONObject answer = new JSONObject(s.hasNext() ? s.next() : "{}");
        // put returns the same object, so the answer holds the server's fields plus status. A body
        // field named status would be overwritten.
        return answer.put("status", status);
    }
}
