package com.jalvora.id_270760132013458521.modules;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.host.AppDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;

/**
 * What the module tests do on the app through AppDriver: start a variant, open a module from the
 * sliding menu as a person does (scrolled to it), wait for a view the module shows or an intent it
 * sends out, and read or tap inside a popup window of a module.
 * The tests run on a tall phone (h1600dp), where the menu shows every module's name.
 */
public final class ModuleScreens {

    private ModuleScreens() {
    }

    /** Picks the variant and starts the app from its launcher; the sliding menu activity shows. */
    public static AppDriver start(String variant) throws Exception {
        AppDriver.variant(variant);
        AppDriver d = new AppDriver();
        d.start(null, 30000);
        return d;
    }

    /** Runs the app until a shown view of the class is ready (up to 10 s); null when none gets ready. */
    public static <T extends View> T await(AppDriver d, Class<T> cls, Predicate<T> ready) {
        for (int i = 0; i < 100; i++) {
            T view = find(d.current().getWindow().getDecorView(), cls, ready);
            if (view != null) {
                return view;
            }
            d.idle(100);
        }
        return null;
    }

    /** Runs the app until the text is on screen (up to 10 s). */
    public static boolean awaitText(AppDriver d, String text) {
        for (int i = 0; i < 100 && !d.texts().contains(text); i++) {
            d.idle(100);
        }
        return d.texts().contains(text);
    }

    /** Runs the app until it has sent an intent with the action out of the app (up to 10 s): the last such, or null. */
    public static Intent sent(AppDriver d, String action) {
        for (int wait = 0; wait < 100; wait++) {
            for (int i = d.external.size() - 1; i >= 0; i--) {
                if (action.equals(d.external.get(i).getAction())) {
                    return d.external.get(i);
                }
            }
            d.idle(100);
        }
        return null;
    }

    /**
     * Opens the menu, scrolls it to the module, taps its row and waits for the module to draw.
     * (The row, not the text: the title bar shows the name of the module shown.)
     */
    public static void open(AppDriver d, String module) {
        assertTrue(d.tap("Menu"));
        ListView menu = (ListView) d.current().findViewById(R.id.navigation_pane_list);
        int position = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            if (module.equals(((ModuleHelper.Modules) menu.getItemAtPosition(i)).getName())) {
                position = i;
            }
        }
        assertTrue(module, position >= 0);
        menu.setSelection(position);
        d.idle(200);
        View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
        assertTrue(module, AppDriver.find(row, module) != null);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        d.idle(2000);
    }

    /** The first view of the class under root, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T first(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text under root: the click goes to the first clickable view that holds it. */
    public static void tap(AppDriver d, View root, String text) {
        View v = AppDriver.find(root, text);
        assertTrue(text, v != null);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        d.idle(1000);
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private static <T extends View> T find(View v, Class<T> cls, Predicate<T> ready) {
        if (!v.isShown()) {
            return null;
        }
        if (cls.isInstance(v) && ready.test(cls.cast(v))) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, ready);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
