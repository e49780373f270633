// Stand-in for the OneSignal SDK (it needs Firebase and Google Play services, which are not
// served here): a received push notification, with the public field of OneSignal 3.
package com.onesignal;

/**
 * A notification as it reached the device.
 */
public class OSNotification {
    public OSNotificationPayload payload;
}
