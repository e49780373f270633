package com.jalvora.id_270760132013458521.application.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainActivityApplication;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The worker's downloads as the navigation activity uses them (a module is asked for with its
 * stored updated_at, so an unchanged module answers 304 and the stored copy stays) and its
 * live update websocket and its screenshot server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentApplicationTest {

    private static final String APP_ID = "270760132013458521";
    private static final String WEBSITE = "270760100000000004";

    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    private static String downloadStoredWebsiteWith(String updatedAt) throws Exception {
        AppDriver.variant("{}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        JSONObject stored = ModuleHandler.getModule(a, WEBSITE, APP_ID).getModuleData();
        stored.put("name", "stored copy").put("updated_at", updatedAt);
        ModuleHandler.saveModule(a, APP_ID, WEBSITE, stored);

        ((MainActivityApplication) a).startModuleDownload(new String[]{WEBSITE}, new String[]{"content"}, 545699);
        d.idle(1500);

        return ModuleHandler.getModule(a, WEBSITE, APP_ID).getModuleData().getString("name");
    }

    @Test
    public void anUnchangedModuleAnswers304AndTheStoredCopyStays() throws Exception {
        assertEquals("stored copy", downloadStoredWebsiteWith("2026-12-01T10:00:00.000+0000"));
    }

    @Test
    public void anOlderStoredModuleIsReplaced() throws Exception {
        assertEquals("Website", downloadStoredWebsiteWith("2026-01-01T10:00:00.000+0000"));
    }

    /**
     * The API stand-in tells the subscribers of "mods-<id>" when that module's data file changes.
     */
    @Test
    public void theWebsocketHandsTheModuleUpdateToItsCallback() throws Exception {
        final List<String> messages = new ArrayList<>();
        WorkerFragmentApplication worker = WorkerFragmentApplication.getInstance();
        worker.onAttach(RuntimeEnvironment.getApplication());
        worker.setmWebSocketCallBack(new WorkerFragmentApplication.WebSocketCallBacks() {
            @Override
            public void onWebSocketMessageReceived(String message) {
                messages.add(message);
            }
        });
        AppDriver d = new AppDriver();
        for (int i = 0; i < 100 && !worker.getWebSocketClient().isOpen(); i++) {
            d.idle(50);
        }
        worker.sendWebSocketMessage("subscribe mods-" + WEBSITE);
        d.idle(300);

        assertTrue(moduleFile(WEBSITE).setLastModified(System.currentTimeMillis()));
        for (int i = 0; i < 60 && messages.isEmpty(); i++) {
            d.idle(50);
        }
        worker.closeWebsocket();

        assertEquals(Collections.singletonList("update mods-" + WEBSITE), messages);
    }

    /** The API stand-in's module file. */
    private static File moduleFile(String modId) {
        return new File("stubs/data/modules/" + modId + ".json");
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Asks the screenshot server on another thread while the main looper runs (the server draws
     * the screen there). Returns the status code followed by the body.
     */
    private Object[] get(AppDriver d, final String url) throws Exception {
        Future<Object[]> answer = executor.submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new Object[]{code, body.toByteArray()};
        });
        while (!answer.isDone()) {
            d.idle(50);
        }
        return answer.get();
    }

    private static boolean isPng(byte[] bytes) {
        return bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    /**
     * With do_screenshots the server says it is not ready until the shown module has drawn (the
     * locations module, opened first from a notification, never says so); once a module called
     * setScreenShotReady (the content module when its page has finished) it serves the screen as a
     * PNG, also after the activity was paused and resumed.
     */
    @Test
    public void screenshotServerAnswersNotReadyThenAPng() throws Exception {
        AppDriver.variant("{\"layout\":\"slideright\"}");
        AppDriver d = new AppDriver();
        Activity a = d.start(new Intent().putExtra("do_screenshots", "1")
                .putExtra("from_notification", "270760100000000014"), 30000);
        d.idle(500);
        String url = "http://127.0.0.1:" + a.getResources().getInteger(R.integer.screenshot_port) + "/";

        Object[] answer = get(d, url);
        assertEquals(503, answer[0]);
        assertEquals("not ready", new String((byte[]) answer[1], "UTF-8"));

        d.tap("Menu");
        d.tap("Welcome");
        d.idle(500);
        answer = get(d, url);
        assertEquals(200, answer[0]);
        assertTrue(isPng((byte[]) answer[1]));

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(a);
        d.idle(300);
        instrumentation.callActivityOnResume(a);
        d.idle(300);
        answer = get(d, url);
        assertEquals(200, answer[0]);
        assertTrue(isPng((byte[]) answer[1]));
        a.finish();
        d.idle(300);
    }
}
