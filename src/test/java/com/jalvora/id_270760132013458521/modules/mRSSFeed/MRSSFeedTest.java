/*
 * Drives the feed module through AppDriver on a tall screen: open it from the menu, wait for the
 * item titles, check the row order, then tap an item and read the HTML its WebView was loaded
 * with. The Parse variant only checks that the same feed gets listed. The last test calls
 * MRSSFeed.parseFeed directly on an inline RSS string, with no app running.
 */
package com.jalvora.id_270760132013458521.modules.mRSSFeed;

import android.webkit.WebView;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.awaitText;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed module opened from the menu: the feed's items listed, one shown with its link; and how
 * an item's missing fields are read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MRSSFeedTest {

    @Test
    public void apiPathListsTheFeedAndShowsAnItemWithItsLink() throws Exception {
        AppDriver d = start("{}");
        open(d, "Feed");
        assertTrue(awaitText(d, "Winter opening hours"));
        List<String> texts = d.texts();
        // A row's date is expected as the very next text after its title, so this checks the row
        // layout as well as the date string.
        assertEquals("Tue, 01 Dec 2026 10:00:00 +0000", texts.get(texts.indexOf("Winter opening hours") + 1));
        assertTrue(texts.contains("New workshop in town"));
        // the third item has no date: the next row follows its title
        assertEquals("Thank you for 1000 visits", texts.get(texts.size() - 1));

        d.tap("Winter opening hours");
        // Waits up to 10 s for a shown WebView that has had loadDataWithBaseURL called; before
        // that, the page may exist with no content yet.
        WebView page = await(d, WebView.class, w -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertEquals("Winter opening hours", d.texts().get(0));
        assertTrue(html.contains("<p>From December we open at <b>9:00</b> and close at 17:00.</p>"));
        assertTrue(html.contains("<a href=\"http://127.0.0.1:8380/files/blog.html#winter\">Open in browser</a>"));
    }

    @Test
    public void parsePathListsTheFeedOfTheRow() throws Exception {
        AppDriver d = start("{\"parse\":true}");
        open(d, "Feed");

        assertTrue(awaitText(d, "Winter opening hours"));
        assertTrue(d.texts().contains("Thank you for 1000 visits"));
    }

    @Test
    public void missingFieldsOfAnItemAreEmptyAndOtherElementsAreSkipped() throws Exception {
        List<MRSSFeedItem> items = MRSSFeed.parseFeed("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Channel</title><link>http://example.org/</link>"
                + "<item><title>Only a title</title><guid>1</guid></item>"
                + "<item><description><![CDATA[<p>No title</p>]]></description><link>http://example.org/2</link>"
                + "<pubDate>Mon, 23 Nov 2026 08:30:00 +0000</pubDate></item>"
                + "</channel></rss>");

        // The channel's own title and link sit outside any item, so only the two item elements
        // count.
        assertEquals(2, items.size());
        // Empty fields come out as empty strings, so three bars follow the title; the guid does
        // not appear in any of the four fields.
        assertEquals("Only a title|||", fields(items.get(0)));
        // The CDATA wrapper is removed and the HTML inside it is kept as raw text.
        assertEquals("|Mon, 23 Nov 2026 08:30:00 +0000|<p>No title</p>|http://example.org/2", fields(items.get(1)));
    }

    private static String fields(MRSSFeedItem item) {
        // Joins title, date, description and link with bars, so one assertion checks all four
        // fields in order; a null field would print as "null".
        return item.getTitle() + "|" + item.getDate() + "|" + item.getDescription() + "|" + item.getLink();
    }
}
