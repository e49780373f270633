// Stand-in for the OneSignal SDK (it needs Firebase messaging and Google Play services, which are
// not served here): a push service that keeps the tags the app sends and the handler it sets, and
// lets the host (the start command or a test) open a notification through openNotification.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Push service entry point. The tags sent stay in this process; getTags reads them back.
 */
public class OneSignal {

    private static final String TAG = "OneSignal";

    private static final Map<String, String> tags = new HashMap<>();
    private static NotificationOpenedHandler notificationOpenedHandler;

    /**
     * Told when the user opens a notification.
     */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /**
     * Collects the settings of startInit until init.
     */
    public static class Builder {
        private NotificationOpenedHandler notificationOpenedHandler;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.notificationOpenedHandler = notificationOpenedHandler;
        }
    }

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        synchronized (tags) {
            tags.put(key, value);
        }
        Log.i(TAG, "sendTag " + key + " = " + value);
    }

    /**
     * The tags sent so far, as a copy.
     */
    public static Map<String, String> getTags() {
        synchronized (tags) {
            return new HashMap<>(tags);
        }
    }

    /**
     * The host's part of a device: the user opened a notification carrying additionalData. It is
     * handed to the handler set at init; without one nothing happens. Call on the main thread.
     */
    public static void openNotification(JSONObject additionalData) {
        if (notificationOpenedHandler == null) {
            Log.i(TAG, "notification opened, but no handler is set");
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        notificationOpenedHandler.notificationOpened(result);
    }
}
