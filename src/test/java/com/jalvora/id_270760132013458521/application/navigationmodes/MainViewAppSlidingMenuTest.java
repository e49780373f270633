/*
 * Starts the default app in the slideright layout and drives the sliding menu with AppDriver taps
 * and back presses. After each step it checks the action bar title and the tag of the fragment in
 * the content frame. On the default screen the pane slides over the content, while the sw600dp
 * configuration keeps it beside the content. The title and shownModule helpers read the current
 * state after each step.
 */
package com.jalvora.id_270760132013458521.application.navigationmodes;

import android.app.Activity;
import android.support.v4.widget.SlidingPaneLayout;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainViewAppSlidingMenuTest {

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }

    private static String shownModule(Activity a) {
        // The content fragment's tag is the module id, which tells which module is shown.
        return a.getFragmentManager().findFragmentById(R.id.sliding_menu_content).getTag();
    }

    /**
     * The app opens in the sliding menu on its first module; a tap on a module in the pane (opened
     * with "Menu") shows it with its title, and back returns to the first module.
     */
    @Test
    public void menuOpensModulesAndBackReturns() throws Exception {
        AppDriver.variant("{\"layout\":\"slideright\"}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        // Extra idle time so the first module's fragment is attached before its tag is read.
        d.idle(500);
        assertTrue(a instanceof MainViewAppSlidingMenu);
        assertTrue(d.texts().containsAll(java.util.Arrays.asList("Welcome", "About us", "Our list")));
        assertEquals("Welcome", title(a));
        assertEquals("270760100000000001", shownModule(a));

        SlidingPaneLayout pane = (SlidingPaneLayout) a.findViewById(R.id.sliding_pane_layout);
        // On a phone-sized screen the pane is slideable, so it must be opened with Menu before a
        // module can be tapped.
        assertTrue(pane.isSlideable());
        assertTrue(d.tap("Menu"));
        assertTrue(d.tap("Our list"));
        d.idle(500);
        assertEquals("Our list", title(a));
        assertEquals("270760100000000003", shownModule(a));
        // Choosing a module closes the pane again on a phone.
        assertFalse(pane.isOpen());

        // Back pops the chosen module, and the first module is shown again.
        d.back();
        d.idle(300);
        assertEquals("Welcome", title(a));
        assertEquals("270760100000000001", shownModule(a));
    }

    /**
     * On a tablet the pane stays open beside the content, also after a module was chosen.
     */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletKeepsThePane() throws Exception {
        AppDriver.variant("{\"layout\":\"slideright\"}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        d.idle(500);
        SlidingPaneLayout pane = (SlidingPaneLayout) a.findViewById(R.id.sliding_pane_layout);
        // With the sw600dp qualifiers the pane is not slideable and sits beside the content.
        assertFalse(pane.isSlideable());
        assertTrue(d.tap("About us"));
        d.idle(500);
        assertEquals("About us", title(a));
        assertTrue(pane.isOpen());
        // The menu entries stay visible after the choice.
        assertTrue(d.texts().contains("Welcome"));
    }
}
