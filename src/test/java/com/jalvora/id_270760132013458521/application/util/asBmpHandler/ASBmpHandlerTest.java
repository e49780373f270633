/*
 * Exercises ASBmpHandler through its Builder, each time requesting a file under AppDriver.API and
 * then calling await() to run the app until the completion listener fires. The listener and
 * await() share two one-element slots: the callback writes the delivered file and a done flag, and
 * the test body reads them. Because await() clears the flag after each wait, a single test can
 * build and wait twice in a row. The tests cover three cases: reusing a stored file, scaling the
 * image into an ImageView, and a file the server does not have.
 */
package com.jalvora.id_270760132013458521.application.util.asBmpHandler;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ASBmpHandlerTest {

    /**
     * Also names the private app directory the downloaded file has to end up in, as checked
     * through context.getDir(APP_ID).
     */
    private static final String APP_ID = "270760132013458521";
    private static final String LOGO = AppDriver.API + "/files/logo.png";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * loaded keeps the last file the callback delivered and is never reset, while done marks that
     * a callback came since the last await().
     */
    private final File[] loaded = new File[1];
    private final boolean[] done = new boolean[1];

    private final ASBmpHandler.OnDownloadCompletedListener listener = new ASBmpHandler.OnDownloadCompletedListener() {
        @Override
        public void downloadComplete(File loadedImage) {
            // A null file is stored as well, which is how the missing-file test sees that nothing
            // came back.
            loaded[0] = loadedImage;
            done[0] = true;
        }
    };

    private void await() {
        AppDriver d = new AppDriver();
        // Up to 200 rounds of 50 ms, about 10 s, ending early as soon as the callback has set
        // done.
        for (int i = 0; i < 200 && !done[0]; i++) {
            d.idle(50);
        }
        assertTrue(done[0]);
        // Cleared so that a second await() waits for a fresh callback instead of passing on the
        // earlier one.
        done[0] = false;
    }

    /**
     * The second request finds the stored file (here overwritten) and does not download again.
     */
    @Test
    public void anImageIsDownloadedOnceAndReused() throws Exception {
        new ASBmpHandler.Builder(context, APP_ID).withUrl(LOGO).setOnDownloadCompleteListener(listener).build();
        await();
        File first = loaded[0];
        assertTrue(first.getPath().startsWith(context.getDir(APP_ID, Context.MODE_PRIVATE).getPath()));
        // Marks the stored file: if the second build downloaded again, its bytes would no longer
        // be 1, 2, 3.
        Files.write(first.toPath(), new byte[]{1, 2, 3});

        new ASBmpHandler.Builder(context, APP_ID).withUrl(LOGO).setOnDownloadCompleteListener(listener).build();
        await();

        assertEquals(first, loaded[0]);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(loaded[0].toPath()));
    }

    @Test
    public void theImageIsSetIntoTheViewFilledToTheAskedSize() {
        ImageView view = new ImageView(context);
        // Starts hidden so the last check shows that the handler made the view visible.
        view.setVisibility(View.INVISIBLE);
        float density = context.getResources().getDisplayMetrics().density;

        new ASBmpHandler.Builder(context, APP_ID).withUrl(LOGO).intoImageView(view)
                .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT).withDimensions(30, 20)
                .setOnDownloadCompleteListener(listener).build();
        await();

        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // The size is asked in dp, so the expected pixels are dp times density, rounded; at
        // density 1.5, 30 x 20 dp gives 45 x 30.
        assertEquals(Math.round(30 * density), drawable.getBitmap().getWidth());
        assertEquals(Math.round(20 * density), drawable.getBitmap().getHeight());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void anImageTheServerLacksGivesNoFile() {
        new ASBmpHandler.Builder(context, APP_ID).withUrl(AppDriver.API + "/files/missing.png")
                .setOnDownloadCompleteListener(listener).build();
        await();

        assertNull(loaded[0]);
    }
}
