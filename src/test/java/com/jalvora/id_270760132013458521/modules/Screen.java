package com.jalvora.id_270760132013458521.modules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.host.AppDriver;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * What the module tests do on the screen beyond AppDriver: open a module from the sliding menu,
 * scrolled to it as a person scrolls, and read or tap inside a popup window of a module.
 */
public class Screen {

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
        assertTrue(module, find(row, module) != null);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        d.idle(2000);
    }

    /** The visible view under root that shows the text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        View v = find(root, text);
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
}
