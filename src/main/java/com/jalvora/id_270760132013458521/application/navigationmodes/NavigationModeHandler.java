package com.jalvora.id_270760132013458521.application.navigationmodes;

/**
 * Maps the design's menu layout (design.menu.layout) to the activity that shows the modules.
 */
public class NavigationModeHandler {

    /**
     * "slideright" gives the sliding menu; every other layout gives the swipe tabs.
     */
    public static Class getClassForNavMode(String layout) {
        if ("slideright".equals(layout)) {
            return MainViewAppSlidingMenu.class;
        }
        return MainViewAppSwipeTabs.class;
    }
}
