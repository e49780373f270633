package com.jalvora.id_270760132013458521.modules.mWeb;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.sent;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web modules (both type ids) opened from the menu: the module's address in a WebView that keeps
 * web pages inside and hands other schemes to their apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MWebTest {

    private static WebView loaded(AppDriver d, String url) {
        return await(d, WebView.class, w -> url.equals(shadowOf(w).getLastLoadedUrl()));
    }

    @Test
    public void apiPathLoadsEachModulesAddressAndHandsOtherSchemesOn() throws Exception {
        AppDriver d = start("{}");
        open(d, "Website");
        WebView website = loaded(d, "http://127.0.0.1:8380/files/website.html");

        WebViewClient client = shadowOf(website).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(website, "http://127.0.0.1:8380/files/blog.html"));
        assertTrue(client.shouldOverrideUrlLoading(website, "mailto:office@jalvora.example?subject=Hello"));
        assertTrue(client.shouldOverrideUrlLoading(website, "tel:+4930123456"));
        d.idle(100);
        Intent mail = sent(d, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"office@jalvora.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("tel:+4930123456", sent(d, Intent.ACTION_DIAL).getDataString());

        // the second type id of the web module
        open(d, "Blog");
        assertNotNull(loaded(d, "http://127.0.0.1:8380/files/blog.html"));
        assertEquals("Blog", d.texts().get(0));
    }

    @Test
    public void parsePathOldStyleLoadsTheRowsAddress() throws Exception {
        AppDriver d = start("{\"parse\":true,\"newstyle\":false}");
        open(d, "Website");

        assertNotNull(loaded(d, "http://127.0.0.1:8380/files/website.html"));
    }
}
