package com.jalvora.id_270760132013458521.application.util.push;

import android.app.Application;
import android.content.Intent;

import com.jalvora.id_270760132013458521.ApplicationLoader;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Opens the app when the user taps a push notification: ApplicationLoader starts with the module
 * the notification names, which the navigation activity then opens first.
 */
public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    private final Application application;

    public NotificationOpenedHandler(Application application) {
        this.application = application;
    }

    /**
     * Hands the notification's additionalData (from_notification: module id, from_notification_type:
     * its mod_type, for_app: app id) to ApplicationLoader. A missing key is passed as "", which
     * ApplicationLoader reads as "none".
     */
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        if (data == null) {
            data = new JSONObject();
        }
        Intent intent = new Intent(application, ApplicationLoader.class);
        intent.setAction("com.appspotrviewer.fromnotification");
        intent.putExtra("from_notification", data.optString("from_notification", ""));
        intent.putExtra("from_notification_type", data.optString("from_notification_type", ""));
        intent.putExtra("for_app", data.optString("for_app", ""));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }
}
