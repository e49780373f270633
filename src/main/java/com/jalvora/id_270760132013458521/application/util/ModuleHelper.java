package com.jalvora.id_270760132013458521.application.util;

import java.util.List;

/**
 * Gson model of the module list in the app JSON ("modules": id, mod_type, name, icon).
 */
public class ModuleHelper {

    private List<Modules> modules;

    public List<Modules> getModules() {
        return modules;
    }

    public static class Modules {
        private String id;
        private String mod_type;
        private String name;
        private JsonHelper.Image icon;

        public String getId() {
            return id;
        }

        public String getMod_type() {
            return mod_type;
        }

        public String getName() {
            return name;
        }

        public JsonHelper.Image getIcon() {
            return icon;
        }
    }
}
