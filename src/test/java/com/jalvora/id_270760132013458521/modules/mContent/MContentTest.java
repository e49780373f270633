/*
 * Drives the content module down two data paths, chosen by the variant JSON: the API path shows it
 * as the start module, and the Parse new-style path reaches it through the menu. Each test reads
 * the HTML handed to the WebView through Robolectric's shadow. It simulates link taps by calling
 * the WebViewClient directly. It then checks either the newest intent in d.external, the list of
 * intents sent out of the app, or the action bar title of the module the link switched to.
 */
package com.jalvora.id_270760132013458521.modules.mContent;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MContentTest {

    /**
     * The API path: content[0]'s HTML in the design's CSS; a module link opens the module its
     * "json" target names, mail, phone and web links start their intents.
     */
    @Test
    public void apiPathShowsTheHtmlAndFollowsItsLinks() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        // Gives the start module time to load its page before the title and the WebView are read.
        d.idle(1000);
        assertEquals("Welcome", title(a));
        WebView web = webView(a);
        // The page text the module built, including the CSS it took from the design data.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<style>") && page.contains("h1, h2 { font-family: DejaVuSerif; color: #1E4D6B; }"));
        assertTrue(page, page.contains("<h1>Welcome to Jalvora</h1><p>Good food, fair prices"));

        click(d, web, "mailto:hello@jalvora.example?subject=Hello");
        // The mail link goes out wrapped: the ACTION_SEND intent with address and subject sits in
        // the EXTRA_INTENT of the newest sent intent.
        Intent mail = d.external.get(d.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"hello@jalvora.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(d, web, "tel:+4930123456");
        // Each check reads the newest entry of d.external, so it only holds directly after its own
        // click.
        assertEquals(Intent.ACTION_DIAL, d.external.get(d.external.size() - 1).getAction());
        assertEquals("tel:+4930123456", d.external.get(d.external.size() - 1).getDataString());
        click(d, web, "https://jalvora.example/");
        assertEquals(Intent.ACTION_VIEW, d.external.get(d.external.size() - 1).getAction());
        assertEquals("https://jalvora.example/", d.external.get(d.external.size() - 1).getDataString());

        // A module link carries the target module id; afterwards both the title and a text of that
        // module must show.
        click(d, web, "sptevent://module.event?id=270760100000000003");
        assertEquals("Our list", title(a));
        assertTrue(d.texts().contains("Quiz time"));
    }

    /**
     * The Parse path (new style, the second content type): the row's HTML, and its "json"
     * targets resolve a module link.
     */
    @Test
    public void parsePathShowsTheRowAndResolvesItsTargets() throws Exception {
        AppDriver.variant("{\"parse\":true,\"newstyle\":true}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        ModuleScreens.open(d, "About us");
        WebView web = webView(a);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>About us</h1><p>Jalvora is a family business"));

        // This link's id is looked up through the row's "json" targets, and the check is that it
        // switches to the matching module.
        click(d, web, "sptevent://module.event?id=270760100000000016");
        assertEquals("Here we are", title(a));
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }

    /** A link tapped in the page: the WebView asks its client. */
    private static void click(AppDriver d, WebView web, String url) {
        // Asserting true requires the client to take over every link, so none of them loads inside
        // the WebView itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        d.idle(1000);
    }

    private static WebView webView(Activity a) {
        // Searches only the module area, sliding_menu_content, and takes the first WebView found
        // in it.
        return ModuleScreens.first(a.findViewById(R.id.sliding_menu_content), WebView.class);
    }
}
