/*
 * Checks that two module type keys map to the "content" entry class in ModulesListNew. It also
 * checks that modules of those types open from the menu of the default variant.
 */
package com.jalvora.id_270760132013458521.modules;

import android.app.Activity;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModulesListNewTest {

    /**
     * Runs after every test, even a failing one, so later tests start from the default variant.
     */
    @After
    public void defaultVariant() throws Exception {
        AppDriver.variant("{}");
    }

    @Test
    public void theSecondContentAndWebTypesResolve() {
        ModulesListNew list = new ModulesListNew();

        assertEquals("content", list.getModuleForKey("511429284477273786").getEntryClass());
        assertEquals("content", list.getModuleForKey("511438215601718978").getEntryClass());
    }

    /**
     * Opening a module of either type looks its entry name up here (didOpenModule).
     */
    @Test
    public void modulesOfTheSecondContentAndWebTypesOpen() throws Exception {
        AppDriver.variant("{}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);

        // Each pair is a menu name and the module id expected as the content fragment's tag after
        // tapping it; both taps happen in the same activity a.
        for (String[] module : new String[][]{{"About us", "270760100000000002"}, {"Blog", "270760100000000005"}}) {
            assertTrue(d.tap(module[0]));
            assertEquals(module[1], a.getFragmentManager().findFragmentById(R.id.sliding_menu_content).getTag());
        }
    }
}
