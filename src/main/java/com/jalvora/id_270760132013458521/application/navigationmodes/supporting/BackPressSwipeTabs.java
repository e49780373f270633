package com.jalvora.id_270760132013458521.application.navigationmodes.supporting;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Back handling of a module fragment shown in the swipe tabs: a module opened over the tabs is
 * closed by popping the back stack; a tab itself leaves the back press to the activity.
 */
public class BackPressSwipeTabs {

    private final Fragment fragment;

    public BackPressSwipeTabs(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @return true if a back stack entry was popped.
     */
    public boolean onBackPressed() {
        FragmentManager fm = fragment.getFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
