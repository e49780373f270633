// Stand-in for the OneSignal SDK (it needs Firebase and Google Play services, which are not
// served here): the content of a push notification, with the public fields of OneSignal 3.
package com.onesignal;

import org.json.JSONObject;

/**
 * What a notification carries: its title, its body and the data the sender added to it.
 */
public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
