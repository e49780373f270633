package com.jalvora.id_270760132013458521.application.navigationmodes.supporting;

/**
 * Implemented by fragments that want the back press before their activity.
 */
public interface OnBackPressSwipeTabsListener {

    /**
     * @return true if the fragment handled the back press, false to let the activity handle it.
     */
    boolean onBackPressed();
}
