package com.jalvora.id_270760132013458521.application.navigationmodes;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainViewAppSwipeTabsTest {

    /** The API stand-in serves the default app again to the next tests. */
    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }

    /**
     * A finger drags the pager from right to left over most of its width.
     */
    private static void swipeLeft(AppDriver d, ViewPager pager) {
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.08f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
        d.idle(500);
    }

    /**
     * The app opens in swipe tabs on its first module with a tab per module; a swipe shows the
     * next module with its title, a tapped tab its module; a module opened over the tabs is closed
     * by back.
     */
    @Test
    public void swipeOpensTheNextModuleAndBackClosesWhatWasOpenedOverIt() throws Exception {
        AppDriver.variant("{\"layout\":\"tabs\"}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        d.idle(500);
        assertTrue(a instanceof MainViewAppSwipeTabs);
        assertTrue(d.texts().containsAll(Arrays.asList("Welcome", "About us")));
        assertEquals("Welcome", title(a));

        ViewPager pager = (ViewPager) a.findViewById(R.id.swipe_tabs_pager);
        swipeLeft(d, pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("About us", title(a));

        // A tap on a tab shows its module; a module it links to opens over the tabs until back.
        assertTrue(d.tap("Our list"));
        d.idle(500);
        assertEquals("Our list", title(a));
        assertTrue(d.tap("Quiz time"));
        d.idle(500);
        assertEquals("Quiz", title(a));
        d.back();
        assertEquals("Our list", title(a));
        assertEquals(null, a.getFragmentManager().findFragmentById(R.id.swipe_tabs_content));
    }
}
