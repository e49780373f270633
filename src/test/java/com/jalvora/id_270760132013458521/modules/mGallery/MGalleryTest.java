/*
 * Opens the gallery module from the menu on a host started with a given variant, then checks the
 * image grid and the single image shown after a tap. A ModuleScreens helper starts the app, opens
 * modules and waits for views, and every step below waits for the view it needs before it asserts.
 */
package com.jalvora.id_270760132013458521.modules.mGallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvora.id_270760132013458521.host.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The gallery module opened from the menu: its images as thumbnails, one shown whole, back to the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MGalleryTest {

    @Test
    public void apiPathShowsThumbnailsAndOneImageWholeUntilBack() throws Exception {
        AppDriver d = start("{}");
        open(d, "Gallery");
        // Waits for the adapter, because the grid exists before its images are loaded.
        GridView grid = await(d, GridView.class, g -> g.getAdapter() != null);

        assertEquals(3, grid.getAdapter().getCount());
        assertNotNull(await(d, ImageView.class, image -> image.getDrawable() != null));

        // Clicks the third thumbnail, at position 2.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // gallery_3.png is the portrait one, 480 x 640
        ImageView whole = await(d, ImageView.class, image -> image.getDrawable() != null
                && image.getDrawable().getIntrinsicHeight() == 640 && image.getParent() != grid);
        assertNotNull(whole);

        d.back();
        // Going back hides the container of the whole image rather than removing it.
        assertEquals(View.GONE, ((View) whole.getParent()).getVisibility());
        assertEquals("Gallery", d.texts().get(0));
    }

    @Test
    public void parsePathShowsTheRowsImages() throws Exception {
        AppDriver d = start("{\"parse\":true}");
        open(d, "Gallery");
        GridView grid = await(d, GridView.class, g -> g.getAdapter() != null);

        assertEquals(3, grid.getAdapter().getCount());
        // On the Parse path each item is the file's address on the local host.
        assertEquals("http://127.0.0.1:8380/files/gallery_1.png", grid.getAdapter().getItem(0));
    }
}
