package com.jalvora.id_270760132013458521.modules.mrcap.serviceprogram;

import android.webkit.WebView;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.awaitText;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service program module opened from the menu: its entries listed, a tapped one shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MMrCapServiceProgramTest {

    @Test
    public void apiPathListsTheEntriesAndShowsTheTappedOne() throws Exception {
        AppDriver d = start("{}");
        open(d, "Service program");
        assertTrue(awaitText(d, "Winter check"));
        assertTrue(d.texts().contains("Tyre change"));

        d.tap("Winter check");
        WebView page = await(d, WebView.class, w -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
        assertEquals("Winter check", d.texts().get(0));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Winter check</h1>"
                + "<img src=\"http://127.0.0.1:8380/files/service_1.png\"/>"
                + "<p>Lights, battery and antifreeze checked in 30 minutes.</p>"));
    }

    @Test
    public void parsePathOldStyleListsTheRows() throws Exception {
        AppDriver d = start("{\"parse\":true,\"newstyle\":false}");
        open(d, "Service program");

        assertTrue(awaitText(d, "Winter check"));
        assertTrue(d.texts().contains("Tyre change"));
    }
}
