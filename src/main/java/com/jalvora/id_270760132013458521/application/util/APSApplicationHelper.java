package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;

/**
 * Reads the cached app JSON, kept in the file that ApplicationSpottr reads: "<id>_json.json" in
 * the private directory named after the app id.
 */
public class APSApplicationHelper {

    /**
     * Returns null when no copy is cached.
     */
    public static String getAppString(Context context, String appId) {
        return Util.getStringFromFile(Util.getFile(context, appId, appId));
    }
}
