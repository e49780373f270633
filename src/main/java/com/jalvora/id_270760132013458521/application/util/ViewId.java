package com.jalvora.id_270760132013458521.application.util;

import android.view.View;

/**
 * Ids for views built in code.
 */
public class ViewId {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
