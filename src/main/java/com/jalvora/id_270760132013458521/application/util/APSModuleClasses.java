package com.jalvora.id_270760132013458521.application.util;

import org.json.JSONObject;

/**
 * A stored module: its JSON (id, mod_type, name, updated_at, settings) and its entry data under
 * "classes", the lists that the module screens show (e.g. "list", "content", "questions").
 */
public class APSModuleClasses {

    private final JSONObject moduleData;

    public APSModuleClasses(JSONObject moduleData) {
        this.moduleData = moduleData;
    }

    public String getModuleID() {
        return moduleData.optString("id");
    }

    public String getModuleTypeID() {
        return moduleData.optString("mod_type");
    }

    public JSONObject getModuleData() {
        return moduleData;
    }

    /**
     * The module's entries; an empty object when the module has none.
     */
    public JSONObject getModuleClasses() {
        JSONObject classes = moduleData.optJSONObject("classes");
        return classes != null ? classes : new JSONObject();
    }
}
