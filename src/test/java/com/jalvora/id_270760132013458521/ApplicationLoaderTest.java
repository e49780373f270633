/*
 * Starts the app under Robolectric through AppDriver and checks where the start ends up. It
 * reaches the navigation activity with the modules, or uses the cached app JSON when the download
 * is missing, empty or refused, or stays on the loader with an alert when it is offline and
 * nothing is cached. The static helpers cache, offline, status and fetch set up state before a
 * start and read files straight from the API; ApplicationLoaderParseTest reuses APP_ID, cache and
 * offline. Each test that changes the variant relies on the @After method to restore the default.
 */
package com.jalvora.id_270760132013458521;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalvora.id_270760132013458521.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_270760132013458521.application.util.APSApplicationHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.application.util.Response;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: app JSON (downloaded or cached), module batch, image pre-download, then the
 * navigation activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    /**
     * Package-private so the Parse tests share it. It also names the app's private directory and
     * the cache entry.
     */
    static final String APP_ID = "270760132013458521";

    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    @Test
    public void startReachesTheNavigationActivityWithTheModules() throws Exception {
        AppDriver.variant("{}");
        AppDriver d = new AppDriver();
        // 30000 ms is the upper bound for the whole chain of app JSON, module batch and image
        // downloads.
        Activity a = d.start(null, 30000);

        assertTrue(a instanceof MainViewAppSlidingMenu);
        // The app id reaches the navigation activity as the dl_url extra.
        assertEquals(APP_ID, a.getIntent().getStringExtra("dl_url"));
        assertTrue(d.texts().containsAll(Arrays.asList("Welcome", "About us", "Our list")));
        // The 19 entries match the 19 icons counted in the pre-download test.
        assertEquals(19, ((ListView) a.findViewById(R.id.navigation_pane_list)).getCount());
        // the batch is stored and the app JSON cached for the next start
        assertNotNull(ModuleHandler.getModule(a, "270760100000000004", APP_ID));
        assertTrue(APSApplicationHelper.getAppString(a, APP_ID).contains("\"Offers\""));
    }

    @Test
    public void offlineStartUsesTheCachedAppJson() throws Exception {
        AppDriver.variant("{}");
        // Fetches the current app JSON and caches it, so the offline start has the same data an
        // online start would download.
        cache(APP_ID, AppDriver.request("GET", AppDriver.API + "/apps/" + APP_ID, null));
        // Only the reported connectivity changes; the start then has to take the cached path.
        offline();

        Activity a = new AppDriver().start(null, 30000);

        assertTrue(a instanceof MainViewAppSlidingMenu);
    }

    @Test
    public void offlineStartWithoutCacheShowsTheAlertWhoseOkEndsTheApp() {
        offline();
        AppDriver d = new AppDriver();
        // The start is expected to stay on the loader, so a 3000 ms wait is enough.
        Activity a = d.start(null, 3000);

        assertTrue(a instanceof ApplicationLoader);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The message is looked up through the activity's resources, so it matches whatever the
        // unknown-error string holds.
        assertTrue(d.texts().contains(a.getString(R.string.alert_unknown_error)));
        // The OK button's handler has to finish the loader activity.
        d.tap("OK");
        assertTrue(a.isFinishing());
    }

    /**
     * An app answer of 200 with an empty body keeps the cached app JSON that the start falls back to.
     */
    @Test
    public void anEmptyAppAnswerKeepsTheCachedCopy() throws Exception {
        AppDriver.variant("{}");
        cache(APP_ID, AppDriver.request("GET", AppDriver.API + "/apps/" + APP_ID, null));
        offline();
        // setup() runs create, start and resume, so the loader's own offline start has already run
        // before onPostExecute is called by hand.
        ApplicationLoader loader = Robolectric.buildActivity(ApplicationLoader.class).setup().get();
        // Snapshot of the cached app JSON, compared again after the empty answer.
        String cached = APSApplicationHelper.getAppString(loader, APP_ID);
        Response empty = new Response();
        empty.setResponseCode(200);
        empty.setResult("");

        // Calls the loader's result handler directly with a one-element array holding the empty
        // answer, and the code 343633 as it stands.
        loader.onPostExecute(new Response[]{empty}, 343633);

        assertEquals(cached, APSApplicationHelper.getAppString(loader, APP_ID));
        // No alert either: the empty answer leads to the cached copy, not to an error.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A notification for another app id: the API answers 404 for it, so its cached copy is used.
     */
    @Test
    public void nonOkAnswerFallsBackToTheCache() throws Exception {
        AppDriver.variant("{}");
        String otherId = "270760132013450000";
        // Precondition: the API refuses this id, so the start really goes down the non-OK path.
        assertEquals(404, status(AppDriver.API + "/apps/" + otherId));
        // The default app's JSON is cached under the other id, so the fallback has a valid app to
        // open.
        cache(otherId, AppDriver.request("GET", AppDriver.API + "/apps/" + APP_ID, null));

        // With this action and the for_app extra, the start loads the app named in the
        // notification instead of APP_ID.
        Intent push = new Intent("com.appspotrviewer.fromnotification");
        push.putExtra("for_app", otherId);
        Activity a = new AppDriver().start(push, 30000);

        assertTrue(a instanceof MainViewAppSlidingMenu);
        // dl_url carries the notification's app id, which shows the copy cached under that id was
        // used.
        assertEquals(otherId, a.getIntent().getStringExtra("dl_url"));
    }

    /**
     * Logo, both menu backgrounds and 19 icons: the bar counts 22 finished downloads, and the
     * landscape background is among the stored images.
     */
    @Test
    public void preDownloadCountsEveryImageAndFetchesTheLandscapeBackground() throws Exception {
        AppDriver.variant("{}");
        AppDriver d = new AppDriver();
        // A zero timeout returns the loader at once, so its progress bar can still be read after
        // it is replaced.
        Activity loader = d.start(null, 0);
        // Polls in 50 ms steps, at most 600 times (30 s), until the driver's current activity is
        // no longer the loader.
        for (int i = 0; i < 600 && d.current() == loader; i++) {
            d.idle(50);
        }

        ProgressBar bar = (ProgressBar) loader.findViewById(R.id.applicationLoaderProgressBar);
        // 22 = 1 logo + 2 menu backgrounds + 19 icons. Max and progress both equal 22 only once
        // every download has finished.
        assertEquals(22, bar.getMax());
        assertEquals(22, bar.getProgress());
        byte[] land = fetch(AppDriver.API + "/files/menu_bg_land.png");
        // Precondition: the two backgrounds differ, so a match below cannot come from the portrait
        // file.
        assertFalse(Arrays.equals(land, fetch(AppDriver.API + "/files/menu_bg_port.png")));
        boolean stored = false;
        // Compares each file in the images folder of the app's private directory with the
        // landscape bytes; |= keeps any match.
        for (File f : new File(loader.getDir(APP_ID, Context.MODE_PRIVATE), "images").listFiles()) {
            stored |= Arrays.equals(land, Files.readAllBytes(f.toPath()));
        }
        assertTrue(stored);
    }

    static void cache(String appId, String appJson) {
        // The app id is passed as both of the first two string arguments.
        Util.saveJson(RuntimeEnvironment.getApplication(), appId, appId, appJson);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes connectivity checks report offline. The tests' own HTTP
        // calls still work afterwards, as the Parse tests rely on.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static int status(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
        // Reads only the status; the body is left unread and the connection is closed.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /**
     * Reads the whole response in 8192-byte chunks. An error status makes openStream throw instead
     * of returning a body.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }
}
