package com.jalvora.id_270760132013458521.application.navigationmodes;

import android.app.Activity;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.ApplicationLoader;
import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.EmptyAppFragment;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityApplicationTest {

    /** The API stand-in serves the default app again to the next tests. */
    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }

    /**
     * An app without modules shows EmptyAppFragment titled with the app's name, in both modes.
     */
    @Test
    public void anAppWithoutModulesShowsTheEmptyApp() throws Exception {
        for (String layout : new String[]{"slideright", "tabs"}) {
            AppDriver.variant("{\"layout\":\"" + layout + "\",\"modules\":false}");
            AppDriver d = new AppDriver();
            Activity a = d.start(null, 30000);
            d.idle(300);
            assertTrue(a instanceof MainActivityApplication);
            assertTrue(a.getFragmentManager().findFragmentByTag("EMPTY") instanceof EmptyAppFragment);
            assertTrue(d.texts().contains(a.getString(R.string.navigation_empty_app)));
            assertEquals(((MainActivityApplication) a).helper.getName(), title(a));
            a.finish();
            d.idle(100);
        }
    }

    /**
     * A refreshed design (434849) that names another layout restarts the app in that mode.
     */
    @Test
    public void aDesignWithAnotherLayoutRestartsInThatMode() throws Exception {
        AppDriver.variant("{\"layout\":\"slideright\"}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        assertTrue(a instanceof MainViewAppSlidingMenu);

        AppDriver.variant("{\"layout\":\"tabs\"}");
        ((MainActivityApplication) a).onWebSocketMessageReceived("update");
        for (int waited = 0; waited < 20000 && d.current() == a; waited += 100) {
            d.idle(100);
        }
        d.idle(300);
        assertTrue(d.current() instanceof MainViewAppSwipeTabs);
        assertTrue(d.texts().contains("Our list"));
    }

    /**
     * With no app JSON stored (no helper), the activity hands over to the loader and ends, and
     * the application has no module list to give.
     */
    @Test
    public void withoutAStoredAppItReturnsToTheLoader() {
        Activity a = Robolectric.buildActivity(MainViewAppSlidingMenu.class).setup().get();

        assertTrue(a.isFinishing());
        assertEquals(ApplicationLoader.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(((ApplicationSpottr) a.getApplication()).getModuleHelper());
    }
}
