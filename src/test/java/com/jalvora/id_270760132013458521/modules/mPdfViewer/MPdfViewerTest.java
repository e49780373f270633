package com.jalvora.id_270760132013458521.modules.mPdfViewer;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.sent;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PDF module opened from the menu: the module's PDF downloaded and, as this host has no PDF
 * renderer, handed to a PDF viewer app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MPdfViewerTest {

    private static final String SHARED_FILE = "content://com.jalvora.id_270760132013458521.fileprovider/pdf/270760100000000011.pdf";

    /**
     * FileProvider keeps the roots it read in a static cache; each test has its own files
     * directory, which a device never changes.
     */
    @Before
    public void forgetTheRootsOfEarlierTests() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void apiPathDownloadsThePdfAndHandsItToAViewer() throws Exception {
        AppDriver d = start("{}");
        open(d, "Brochure");

        Intent viewer = sent(d, Intent.ACTION_VIEW);
        assertEquals(SHARED_FILE, viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf/270760100000000011.pdf");
        assertEquals(AppDriver.request("GET", AppDriver.API + "/files/brochure.pdf", null), new String(Files.readAllBytes(pdf.toPath()), "UTF-8"));
    }

    @Test
    public void parsePathOldStyleHandsTheRowsPdfOn() throws Exception {
        AppDriver d = start("{\"parse\":true,\"newstyle\":false}");
        open(d, "Brochure");

        assertEquals(SHARED_FILE, sent(d, Intent.ACTION_VIEW).getDataString());
    }
}
