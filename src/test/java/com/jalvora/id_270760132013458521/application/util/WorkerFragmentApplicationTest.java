package com.jalvora.id_270760132013458521.application.util;

import android.app.Activity;

import com.jalvora.id_270760132013458521.application.navigationmodes.MainActivityApplication;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The worker's downloads as the navigation activity uses them (a module is asked for with its
 * stored updated_at, so an unchanged module answers 304 and the stored copy stays) and its
 * live update websocket.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentApplicationTest {

    private static final String APP_ID = "270760132013458521";
    private static final String WEBSITE = "270760100000000004";

    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    private static String downloadStoredWebsiteWith(String updatedAt) throws Exception {
        AppDriver.variant("{}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        JSONObject stored = ModuleHandler.getModule(a, WEBSITE, APP_ID).getModuleData();
        stored.put("name", "stored copy").put("updated_at", updatedAt);
        ModuleHandler.saveModule(a, APP_ID, WEBSITE, stored);

        ((MainActivityApplication) a).startModuleDownload(new String[]{WEBSITE}, new String[]{"content"}, 545699);
        d.idle(1500);

        return ModuleHandler.getModule(a, WEBSITE, APP_ID).getModuleData().getString("name");
    }

    @Test
    public void anUnchangedModuleAnswers304AndTheStoredCopyStays() throws Exception {
        assertEquals("stored copy", downloadStoredWebsiteWith("2026-12-01T10:00:00.000+0000"));
    }

    @Test
    public void anOlderStoredModuleIsReplaced() throws Exception {
        assertEquals("Website", downloadStoredWebsiteWith("2026-01-01T10:00:00.000+0000"));
    }

    /**
     * The API stand-in tells the subscribers of "mods-<id>" when that module's data file changes.
     */
    @Test
    public void theWebsocketHandsTheModuleUpdateToItsCallback() throws Exception {
        final List<String> messages = new ArrayList<>();
        WorkerFragmentApplication worker = WorkerFragmentApplication.getInstance();
        worker.onAttach(RuntimeEnvironment.getApplication());
        worker.setmWebSocketCallBack(new WorkerFragmentApplication.WebSocketCallBacks() {
            @Override
            public void onWebSocketMessageReceived(String message) {
                messages.add(message);
            }
        });
        AppDriver d = new AppDriver();
        for (int i = 0; i < 100 && !worker.getWebSocketClient().isOpen(); i++) {
            d.idle(50);
        }
        worker.sendWebSocketMessage("subscribe mods-" + WEBSITE);
        d.idle(300);

        assertTrue(moduleFile(WEBSITE).setLastModified(System.currentTimeMillis()));
        for (int i = 0; i < 60 && messages.isEmpty(); i++) {
            d.idle(50);
        }
        worker.closeWebsocket();

        assertEquals(Collections.singletonList("update mods-" + WEBSITE), messages);
    }

    /** The API stand-in's module file. */
    private static File moduleFile(String modId) {
        return new File("stubs/data/modules/" + modId + ".json");
    }
}
