package com.jalvora.id_270760132013458521.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.OnBackPressSwipeTabsListener;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.SlidingPaneFragment;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.modules.ModulesList;

/**
 * Navigation mode "slideright": the modules are listed in a SlidingPaneFragment beside the
 * content. On a tablet the pane stays open beside the content; elsewhere it slides over it and
 * is opened with the toolbar's "Menu" button or by dragging the content aside.
 */
public class MainViewAppSlidingMenu extends MainActivityApplication {

    private static final ModulesList modulesList = new ModulesList();

    private SlidingPaneLayout slidingPaneLayout;
    private SlidingPaneFragment slidingPaneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        slidingPaneLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        findViewById(R.id.navigation_pane).getLayoutParams().width = Units.getSideBarWidth(this);

        if (getResources().getBoolean(R.bool.is_tablet)) {
            // The content takes the width the pane leaves, so both fit and the pane cannot slide.
            SlidingPaneLayout.LayoutParams contentParams = (SlidingPaneLayout.LayoutParams) findViewById(R.id.sliding_menu_content).getLayoutParams();
            contentParams.width = 0;
            contentParams.weight = 1;
        }

        final FragmentManager fm = getFragmentManager();
        slidingPaneFragment = (SlidingPaneFragment) fm.findFragmentById(R.id.navigation_pane);
        if (slidingPaneFragment == null) {
            slidingPaneFragment = new SlidingPaneFragment();
            fm.beginTransaction().add(R.id.navigation_pane, slidingPaneFragment).commit();
        }
        // After back the menu marks the module that is shown again.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment content = fm.findFragmentById(R.id.sliding_menu_content);
                if (content != null) {
                    slidingPaneFragment.setSelectedModule(content.getTag());
                }
            }
        });

        if (savedInstanceState != null) {
            // The shown fragments come back by themselves, the title does not.
            setTopBarTitle(savedInstanceState.getString("top_bar_title"));
        } else if (moduleHelper.isEmpty()) {
            showEmptyAppFragment();
        } else {
            openFirstModule();
        }
    }

    /**
     * Opens the module named by the launch intent's "from_notification", else the first module.
     * It is the bottom of the content, so it is not put on the back stack.
     */
    private void openFirstModule() {
        String modId = moduleHelper.get(0).getId();
        String modType = moduleHelper.get(0).getMod_type();
        String fromNotification = getIntent().getStringExtra("from_notification");
        for (ModuleHelper.Modules module : moduleHelper) {
            if (module.getId().equals(fromNotification)) {
                modId = module.getId();
                modType = module.getMod_type();
            }
        }
        try {
            Fragment f = (Fragment) modulesList.getModuleForKey(modType).getClazz().newInstance();
            changeDisplayedFragment(f, modId, false);
            didOpenModule(modId, modType);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        slidingPaneFragment.setSelectedModule(modId);
    }

    /**
     * Where the pane slides over the content, the toolbar has a "Menu" button, in the top bar's
     * title colour, that opens and closes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            SpannableString title = new SpannableString(getString(R.string.navigation_menu));
            title.setSpan(new ForegroundColorSpan(Color.parseColor(designHelper.getContent().getColors().getTopbar_title())), 0, title.length(), 0);
            menu.add(title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (slidingPaneLayout.isOpen()) {
            slidingPaneLayout.closePane();
        } else {
            slidingPaneLayout.openPane();
        }
        return true;
    }

    /**
     * Called by the SlidingPaneFragment when a module is tapped: the module opens in the content
     * under its id, and a pane that slides over the content is closed.
     */
    public void onModuleSelected(String modId, String modType) {
        changeFragmentInModule(modId, modType);
        if (slidingPaneLayout.isSlideable()) {
            slidingPaneLayout.closePane();
        }
    }

    /**
     * Shows the fragment in the content under the tag modID. The first back stack entry is named
     * "base" (MMRCapSays pops back to it), later ones by their module id.
     */
    @Override
    void changeDisplayedFragment(Fragment f, String modID, boolean addToBackStackWantedByApplication) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.sliding_menu_content, f, modID);
        if (addToBackStackWantedByApplication) {
            transaction.addToBackStack(fm.getBackStackEntryCount() == 0 ? "base" : modID);
        }
        transaction.commit();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.navigation_sliding_menu;
    }

    @Override
    String getTopBarTitle() {
        return customTextViewTitle.getText().toString();
    }

    @Override
    void setTopBarTitle(String title) {
        customTextViewTitle.setText(title);
    }

    /**
     * Back closes a pane that slides over the content first, then goes to the shown module,
     * then to the back stack.
     */
    @Override
    public void onBackPressed() {
        if (slidingPaneLayout.isSlideable() && slidingPaneLayout.isOpen()) {
            slidingPaneLayout.closePane();
            return;
        }
        Fragment f = getFragmentManager().findFragmentById(R.id.sliding_menu_content);
        if (f instanceof OnBackPressSwipeTabsListener && ((OnBackPressSwipeTabsListener) f).onBackPressed()) {
            return;
        }
        // The modules are platform fragments: their back stack is popped here, as
        // Activity.onBackPressed does, before the activity is left.
        if (getFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("top_bar_title", getTopBarTitle());
        super.onSaveInstanceState(outState);
    }
}
