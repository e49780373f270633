/*
 * Opens the list module on the API and Parse paths and checks its rows. It taps a row without a
 * target and a row whose module file was deleted, which is then downloaded and opened. It also
 * checks how the adapter sorts items. AppDriver.variant must be called before the AppDriver is
 * made, because it chooses the data the host serves.
 */
package com.jalvora.id_270760132013458521.modules.mListview;

import android.app.Activity;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MListViewTest {

    /**
     * Title and description alternate, and the entries appear in alphabetical order of their
     * titles.
     */
    private static final List<String> ROWS = Arrays.asList("Opening hours", "Monday to Saturday, 9 to 18",
            "Quiz time", "Test what you know about us", "Welcome page", "Where it all starts");

    /** The texts of the list rows: names and descriptions. */
    private static List<String> rows(Activity a) {
        // The menu texts also appear under the content view, so the rows are found by locating the
        // first title and taking the six texts from there.
        List<String> texts = ModuleScreens.texts(a.findViewById(R.id.sliding_menu_content));
        int first = texts.indexOf("Opening hours");
        // Fails with all the texts if the first title is missing or fewer than six texts follow
        // it.
        assertTrue(texts.toString(), first >= 0 && texts.size() >= first + 6);
        return texts.subList(first, first + 6);
    }

    /**
     * The API path: the rows by their first letter; a row without a target stays, a row whose
     * module is not stored downloads it and opens it.
     */
    @Test
    public void apiPathListsTheRowsAndOpensATargetNotStored() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = open(d);
        assertEquals(ROWS, rows(a));
        assertTrue(d.texts().containsAll(Arrays.asList("Opening hours", "Quiz time", "Welcome page")));

        // The title still reads "Our list": a row without a target does not leave the list.
        assertTrue(d.tap("Opening hours"));
        assertEquals("Our list", title(a));

        File welcome = Util.getFile(a, "270760132013458521", "270760100000000001");
        // Deletes the stored module so that the tap must download it again.
        assertTrue(welcome.delete());
        assertTrue(d.tap("Welcome page"));
        d.idle(1500);
        assertEquals("Welcome", title(a));
        assertTrue(welcome.exists());
        // The opened fragment is tagged with the module id of the target.
        assertEquals("270760100000000001", a.getFragmentManager().findFragmentById(R.id.sliding_menu_content).getTag());

        // An entry without a name sorts first, the others by their first letter.
        ArrayList<MlistItems> items = new ArrayList<>(Arrays.asList(new MlistItems("Bistro", "", "", ""),
                new MlistItems("", "", "", ""), new MlistItems("Archive", "", "", "")));
        // The adapter is built only for its effect on items: the assertion below shows it sorted
        // the passed list in place.
        new MListViewArrayAdapter(a, items, "270760132013458521", ((ApplicationSpottr) a.getApplication()).getDesignHelper());
        // The empty title sorts before "Archive", and "Archive" before "Bistro".
        assertEquals(Arrays.asList("", "Archive", "Bistro"), items.stream().map(MlistItems::getTitle).collect(Collectors.toList()));
    }

    /**
     * The Parse path (old style, listitem_<module id>): the rows of the class.
     */
    @Test
    public void parsePathListsTheRows() throws Exception {
        AppDriver.variant("{\"parse\":true,\"newstyle\":false}");
        AppDriver d = new AppDriver();
        assertEquals(ROWS, rows(open(d)));
    }

    private static Activity open(AppDriver d) {
        Activity a = d.start(null, 30000);
        ModuleScreens.open(d, "Our list");
        return a;
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }
}
