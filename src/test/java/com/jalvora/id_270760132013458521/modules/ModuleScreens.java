package com.jalvora.id_270760132013458521.modules;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvora.id_270760132013458521.host.AppDriver;

import java.util.function.Predicate;

/**
 * What the module tests do on the app through AppDriver: start a variant, open a module from the
 * sliding menu as a person does, and wait for a view the module shows or an intent it sends out.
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

    /** Opens the menu with its toolbar button and taps the module's name. */
    public static void open(AppDriver d, String module) {
        d.tap("Menu");
        d.tap(module);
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
