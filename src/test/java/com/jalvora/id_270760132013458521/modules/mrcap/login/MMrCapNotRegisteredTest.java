package com.jalvora.id_270760132013458521.modules.mrcap.login;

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
 * The offers module opened from the menu: its offers listed, a tapped one shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MMrCapNotRegisteredTest {

    @Test
    public void apiPathListsTheOffersAndShowsTheTappedOne() throws Exception {
        AppDriver d = start("{}");
        open(d, "Offers");
        assertTrue(awaitText(d, "Coffee on us"));
        assertTrue(d.texts().contains("Ten percent off"));

        d.tap("Ten percent off");
        WebView page = await(d, WebView.class, w -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
        assertEquals("Ten percent off", d.texts().get(0));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>Ten percent off every service in December.</p>"));
    }

    @Test
    public void parsePathListsTheRows() throws Exception {
        AppDriver d = start("{\"parse\":true}");
        open(d, "Offers");

        assertTrue(awaitText(d, "Coffee on us"));
        assertTrue(d.texts().contains("Ten percent off"));
    }
}
