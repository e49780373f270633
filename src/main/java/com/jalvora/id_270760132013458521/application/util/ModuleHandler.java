package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stores modules as JSON files in the app's private directory (see Util.saveJson and
 * Util.getFile) and reads them back.
 */
public class ModuleHandler {

    public static APSModuleClasses saveModule(Context context, String appId, String modId, JSONObject module) {
        return saveModule(context, appId, modId, module.toString());
    }

    /**
     * Writes the module and returns it as read back from its file.
     */
    public static APSModuleClasses saveModule(Context context, String appId, String modId, String module) {
        Util.saveJson(context, appId, modId, module);
        return getModule(context, modId, appId);
    }

    /**
     * Returns null when the module is not stored or its file holds no JSON object.
     */
    public static APSModuleClasses getModule(Context context, String modId, String appId) {
        File file = Util.getFile(context, appId, modId);
        if (!file.exists()) {
            return null;
        }
        String json = Util.getStringFromFile(file);
        if (json == null) {
            return null;
        }
        try {
            return new APSModuleClasses(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
