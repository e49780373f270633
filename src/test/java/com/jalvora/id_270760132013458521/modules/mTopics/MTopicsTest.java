package com.jalvora.id_270760132013458521.modules.mTopics;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;
import com.onesignal.OneSignal;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a tall phone, so that the rows asked for are on screen together. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MTopicsTest {

    private static final String TOPICS = "270760100000000010";

    /**
     * The API path: with no channel the topic picker opens; a topic tapped there is subscribed
     * (helper list and OneSignal tag) and its messages load from mods_data; a message opens as a
     * page with its title.
     */
    @Test
    public void apiPathSubscribesATopicAndLoadsItsMessages() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        MTopics topics = open(d, a);
        assertTrue(topics.popupWindowTopics.isShowing());
        assertTrue(AppDriver.find(topics.popupWindowTopics.getContentView(), "Specials") != null);

        toggle(d, topics, "Events");
        assertEquals(Collections.singletonList("tEvents001"), MTopics.pushChannelHelper.getChannelList());
        assertEquals("true", OneSignal.getTags().get("tEvents001"));
        // Each button keeps its own fill, also in a row that the list recycles for another topic.
        int unsubscribed = Color.parseColor(((ApplicationSpottr) a.getApplication()).getDesignHelper().getContent().getColors().getButton_background());
        View events = row(topics, "Events");
        View specials = row(topics, "Specials");
        assertEquals(unsubscribed, fill(specials));
        ListView list = (ListView) events.getParent();
        assertEquals(unsubscribed, fill(list.getAdapter().getView(list.getPositionForView(specials), events, list)));
        d.back();
        assertFalse(topics.popupWindowTopics.isShowing());
        List<String> texts = d.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Jazz night on Friday", "Christmas market")));
        assertFalse(texts.contains("Two for one on Tuesdays"));

        // On a phone in Persian, whose digits are not ASCII, the page's CSS still has ASCII sizes.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            assertTrue(d.tap("Christmas market"));
            d.idle(500);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Christmas market", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) a.getFragmentManager().findFragmentByTag("serviceStuff").getView()).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
                "<h1>Christmas market</h1><img src=\"http://127.0.0.1:8380/files/topicmsg_2.png\"/><p>Find our stall by the town hall.</p>"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("p { font-family:Roboto; font-size:15px;"));
    }

    /**
     * The Parse path (new style): the picker subscribes the installation to the topic's channel
     * and the messages_ rows of that topic load.
     */
    @Test
    public void parsePathSubscribesTheInstallationAndLoadsItsMessages() throws Exception {
        AppDriver.variant("{\"parse\":true,\"newstyle\":true}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        MTopics topics = open(d, a);
        assertTrue(topics.popupWindowTopics.isShowing());

        toggle(d, topics, "Specials");
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("topics_" + TOPICS + "_tSpecial01"));
        d.idle(1500);
        d.back();
        List<String> texts = d.texts();
        assertTrue(texts.toString(), texts.contains("Two for one on Tuesdays"));
        assertFalse(texts.contains("Jazz night on Friday"));
    }

    private static MTopics open(AppDriver d, Activity a) {
        ModuleScreens.open(d, "Topics");
        return (MTopics) a.getFragmentManager().findFragmentByTag(TOPICS);
    }

    /** The topic's row in the picker. */
    private static View row(MTopics topics, String title) {
        return (View) AppDriver.find(topics.popupWindowTopics.getContentView(), title).getParent();
    }

    /** Taps the round button beside the topic's title in the picker. */
    private static void toggle(AppDriver d, MTopics topics, String title) {
        ((ViewGroup) row(topics, title)).getChildAt(1).performClick();
        d.idle(1500);
    }

    /** The fill colour of the row's round button. */
    private static int fill(View row) {
        ImageView circle = (ImageView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        return ((GradientDrawable) circle.getDrawable()).getColor().getDefaultColor();
    }
}
