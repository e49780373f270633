package com.jalvora.id_270760132013458521.application.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentApplicationTest {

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
     * web page of the first module never finishes here); once a module called setScreenShotReady
     * it serves the screen as a PNG, also after the activity was paused and resumed.
     */
    @Test
    public void screenshotServerAnswersNotReadyThenAPng() throws Exception {
        AppDriver.variant("{\"layout\":\"slideright\"}");
        AppDriver d = new AppDriver();
        Activity a = d.start(new Intent().putExtra("do_screenshots", "1"), 30000);
        d.idle(500);
        String url = "http://127.0.0.1:" + a.getResources().getInteger(R.integer.screenshot_port) + "/";

        Object[] answer = get(d, url);
        assertEquals(503, answer[0]);
        assertEquals("not ready", new String((byte[]) answer[1], "UTF-8"));

        d.tap("Our list");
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
