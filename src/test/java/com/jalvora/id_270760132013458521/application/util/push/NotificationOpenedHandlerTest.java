/*
 * Starts the app in the sliding-menu layout, then hands OneSignal an opened-notification payload
 * naming a module id and a type. The test checks that the app comes back as a new activity showing
 * that module. The wait loop has to outlast both the first activity and the ApplicationLoader that
 * loads the app again before the result can be read.
 */
package com.jalvora.id_270760132013458521.application.util.push;

import android.app.Activity;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.ApplicationLoader;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationOpenedHandlerTest {

    /**
     * A notification opened while the app runs loads the app again and lands on its module.
     */
    @Test
    public void anOpenedNotificationLandsOnItsModule() throws Exception {
        AppDriver.variant("{\"layout\":\"slideright\"}");
        AppDriver d = new AppDriver();
        Activity first = d.start(null, 30000);

        OneSignal.openNotification(new JSONObject()
                .put("from_notification", "270760100000000003")
                .put("from_notification_type", "208476396106810519"));
        // Polls every 100 ms for up to 30 s while the current activity is still the first one or
        // the loader.
        for (int waited = 0; waited < 30000 && (d.current() == first || d.current() instanceof ApplicationLoader); waited += 100) {
            d.idle(100);
        }
        // Extra time so the module's fragment is attached before the title and tag are read.
        d.idle(500);
        Activity a = d.current();
        assertNotSame(first, a);
        assertTrue(a instanceof MainViewAppSlidingMenu);
        assertEquals("Our list", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
        // The content fragment's tag is the module id sent as "from_notification".
        assertEquals("270760100000000003", a.getFragmentManager().findFragmentById(R.id.sliding_menu_content).getTag());
    }
}
