package com.jalvora.id_270760132013458521.modules.mrcap.says;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a tall phone, so that the rows asked for are on screen together. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MMRCapSaysTest {

    /**
     * Without Parse both news types list their newsitem entries, newest first, and a post opens
     * as a page with its title.
     */
    @Test
    public void apiPathListsTheNewsOfBothTypesAndOpensAPost() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        ModuleScreens.open(d, "Mr Cap news");
        List<String> texts = d.texts();
        int first = texts.indexOf("Mr Cap's winter tips");
        assertTrue(texts.toString(), first >= 0 && first < texts.indexOf("Mr Cap visits the harbour"));

        ModuleScreens.open(d, "News");
        texts = d.texts();
        first = texts.indexOf("New opening hours");
        assertTrue(texts.toString(), first >= 0 && first < texts.indexOf("Summer menu is here"));
        assertTrue(texts.contains("Luis Jalvora"));

        // A row that the list recycles for an item without an image shows none.
        MMRCapSays says = (MMRCapSays) a.getFragmentManager().findFragmentById(R.id.sliding_menu_content);
        View row = says.mListView.getChildAt(0);
        ImageView image = ModuleScreens.first(row, ImageView.class);
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            d.idle(100);
        }
        assertNotNull(image.getDrawable());
        new MCapSaysListAdapter(a, new ArrayList<>(Collections.singletonList(new MMrCapSaysListItems("Plain", "Ana", new Date(), "", ""))),
                "270760132013458521", says.designHelper).getView(0, row, says.mListView);
        assertNull(image.getDrawable());

        // Turned, the retained list is built in the new activity and lists the news again.
        d.rotate();
        assertSame(d.current(), says.mListView.getContext());
        assertEquals(2, says.mListView.getCount());
        d.rotate();
        a = d.current();

        assertTrue(d.tap("New opening hours"));
        d.idle(500);
        assertEquals("New opening hours", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
        String page = shadowOf(ModuleScreens.first(a.findViewById(R.id.sliding_menu_content), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>New opening hours</h1><img src=\"http://127.0.0.1:8380/files/news_2.png\"/>"
                + "<p>From December we open at 8 on Saturdays.</p>"));
    }

    /**
     * With Parse (old style class names, newsitem_<module id>) the rows are listed.
     */
    @Test
    public void parsePathListsTheRows() throws Exception {
        AppDriver.variant("{\"parse\":true,\"newstyle\":false}");
        AppDriver d = new AppDriver();
        d.start(null, 30000);
        ModuleScreens.open(d, "News");
        assertTrue(d.texts().toString(), d.texts().containsAll(Arrays.asList("New opening hours", "Summer menu is here", "Ana Jalvora")));
    }
}
