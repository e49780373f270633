/*
 * Opens the scanner module and feeds it scan results the way the scanner app returns them,
 * checking how each kind of text is handled. scan taps the button, finds the SCAN intent the
 * module sent, and delivers a RESULT_OK result holding the text, so each call needs the "Scan
 * code" button on screen.
 */
package com.jalvora.id_270760132013458521.modules.mQRScanner;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.awaitText;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.sent;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner module opened from the menu: it asks the scanner app for a code and acts on the text
 * read, which the host returns as the scanner app's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MQRScannerTest {

    /** Taps the scan button and answers the scanner app's request with the text. */
    private static void scan(AppDriver d, String text) {
        d.tap("Scan code");
        // Finds the request the module sent, which receiveResult needs to match the result to it.
        Intent request = sent(d, "com.google.zxing.client.android.SCAN");
        // The text goes in the SCAN_RESULT extra, where the module reads it from.
        shadowOf(d.current()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        // Lets the main looper run so that the screen shows the result before the next assertion.
        d.idle(300);
    }

    @Test
    public void apiPathShowsTextOpensWebAddressesAndModuleLinks() throws Exception {
        AppDriver d = start("{}");
        open(d, "Scanner");
        assertTrue(awaitText(d, "Scan code"));

        scan(d, "Table 12, ask for Ann");
        // Plain text is shown in the module's own screen.
        assertTrue(d.texts().contains("Table 12, ask for Ann"));

        scan(d, "https://jalvora.example/offers");
        // A web address goes to another app through an ACTION_VIEW intent that carries the address
        // unchanged.
        assertEquals("https://jalvora.example/offers", sent(d, Intent.ACTION_VIEW).getDataString());

        scan(d, "sptevent://module.event?id=270760100000000006");
        // A module link opens the module with that id, here the gallery; its grid and the title
        // "Gallery" prove that it opened.
        assertNotNull(await(d, GridView.class, g -> g.getAdapter() != null));
        assertEquals("Gallery", d.texts().get(0));
    }

    @Test
    public void parsePathOpensAModuleLink() throws Exception {
        // The Parse variant has to handle the same module link in the same way.
        AppDriver d = start("{\"parse\":true}");
        open(d, "Scanner");
        assertTrue(awaitText(d, "Scan code"));

        scan(d, "sptevent://module.event?id=270760100000000006");
        assertNotNull(await(d, GridView.class, g -> g.getAdapter() != null));
        assertEquals("Gallery", d.texts().get(0));
    }
}
