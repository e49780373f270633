/*
 * Round-trips one module through ModuleHandler. saveModule stores the JSON under an app id and
 * module id, and getModule reads it back as APSModuleClasses, giving the id, mod_type, the whole
 * JSON and its classes. The argument order differs: saveModule takes the app id first, getModule
 * the module id first. An id that was never saved reads as null.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModuleHandlerTest {

    private static final String APP_ID = "270760132013458521";

    @Test
    public void aSavedModuleIsReadBackWithItsIdTypeDataAndEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject module = new JSONObject("{\"id\":\"270760100000000003\",\"mod_type\":\"208476396106810519\","
                + "\"name\":\"Our list\",\"settings\":{},\"classes\":{\"list\":[{\"name\":\"One\"},{\"name\":\"Two\"}]}}");

        // The object returned by the save already carries the module id.
        APSModuleClasses saved = ModuleHandler.saveModule(context, APP_ID, "270760100000000003", module);
        APSModuleClasses read = ModuleHandler.getModule(context, "270760100000000003", APP_ID);

        assertEquals("270760100000000003", saved.getModuleID());
        assertEquals("208476396106810519", read.getModuleTypeID());
        assertEquals("Our list", read.getModuleData().getString("name"));
        // Index 1 checks that the list entries keep their order through the round trip.
        assertEquals("Two", read.getModuleClasses().getJSONArray("list").getJSONObject(1).getString("name"));
    }

    @Test
    public void aModuleNotStoredIsNull() {
        assertNull(ModuleHandler.getModule(RuntimeEnvironment.getApplication(), "270760100000000099", APP_ID));
    }
}
