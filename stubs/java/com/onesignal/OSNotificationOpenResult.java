// Stand-in for the OneSignal SDK (it needs Firebase and Google Play services, which are not
// served here): what OneSignal hands to the NotificationOpenedHandler when a notification is
// opened, with the public field of OneSignal 3.
package com.onesignal;

/**
 * The notification the user opened.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
