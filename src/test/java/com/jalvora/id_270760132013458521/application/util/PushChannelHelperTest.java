/*
 * Checks that PushChannelHelper keeps a channel list per app id, reports every change to its
 * listener and mirrors each change as a OneSignal tag. One helper subscribes twice and
 * unsubscribes once. Fresh helpers for the same app id and for another one then show what was
 * kept.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PushChannelHelperTest {

    /**
     * Subscribing and unsubscribing change the channel list, tell the listener, set the OneSignal
     * tag to "true" or "false", and are kept for the next helper of the same app.
     */
    @Test
    public void subscriptionsChangeTheListTheTagsAndStay() {
        Context context = RuntimeEnvironment.getApplication();
        // Each callback's list is copied, so later changes to the helper's list cannot alter what
        // was recorded.
        final List<List<String>> told = new ArrayList<>();
        PushChannelHelper helper = new PushChannelHelper(context, "app1");
        helper.setSubscriptionChangedListener(new PushChannelHelper.OnSubscriptionChanged() {
            @Override
            public void OnChannelSubscriptionListener(ArrayList<String> channels) {
                told.add(new ArrayList<>(channels));
            }
        });
        assertEquals(Arrays.asList(), helper.getChannelList());

        helper.subscribeToChannel("t1");
        helper.subscribeToChannel("t2");
        helper.unsubscribeFromChannel("t1");

        assertEquals(Arrays.asList("t2"), helper.getChannelList());
        // One call per change, each with the whole list at that moment: [t1], then [t1, t2], then
        // [t2].
        assertEquals(Arrays.asList(Arrays.asList("t1"), Arrays.asList("t1", "t2"), Arrays.asList("t2")), told);
        // An unsubscribed channel keeps its tag, with the string value false, rather than losing
        // it.
        assertEquals("false", OneSignal.getTags().get("t1"));
        assertEquals("true", OneSignal.getTags().get("t2"));
        // A new helper for app1 reads back t2, so the list is stored rather than held only in the
        // first instance.
        assertEquals(Arrays.asList("t2"), new PushChannelHelper(context, "app1").getChannelList());
        // app2 starts empty: the stored list is kept per app id.
        assertEquals(Arrays.asList(), new PushChannelHelper(context, "app2").getChannelList());
    }
}
