package com.jalvora.id_270760132013458521.application.navigationmodes;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.ModulesPagerAdapter;
import com.jalvora.id_270760132013458521.application.navigationmodes.supporting.OnBackPressSwipeTabsListener;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.modules.MainFragment;

/**
 * Navigation mode for every layout but "slideright": one tab a module, swiping between them. A
 * module opened from within a tab (a link, a detail) is shown over the tabs in the content
 * container until back closes it or another tab is chosen.
 */
public class MainViewAppSwipeTabs extends MainActivityApplication {

    private ViewPager viewPager;
    /**
     * Holds the modules opened over the tabs, and the EmptyAppFragment; gone while it is empty.
     */
    private View contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        viewPager = (ViewPager) findViewById(R.id.swipe_tabs_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.swipe_tabs_tabs);
        contentContainer = findViewById(R.id.swipe_tabs_content);

        // The tabs are drawn in the menu's colours.
        JsonHelper.Colors menuColors = designHelper.getMenu().getColors();
        tabLayout.setBackgroundColor(Color.parseColor(menuColors.getBackground()));
        tabLayout.setTabTextColors(Color.parseColor(menuColors.getText()), Color.parseColor(menuColors.getText_selected()));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(menuColors.getText_selected()));
        contentContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));

        final FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back to the tabs: the container is hidden and the title is the tab's again.
                if (fm.findFragmentById(R.id.swipe_tabs_content) == null) {
                    contentContainer.setVisibility(View.GONE);
                    if (!moduleHelper.isEmpty()) {
                        setTopBarTitle(moduleHelper.get(viewPager.getCurrentItem()).getName());
                    }
                }
            }
        });

        if (moduleHelper.isEmpty()) {
            tabLayout.setVisibility(View.GONE);
            if (savedInstanceState == null) {
                showEmptyAppFragment();
            }
        } else {
            viewPager.setAdapter(new ModulesPagerAdapter(fm, moduleHelper));
            tabLayout.setupWithViewPager(viewPager);
            if (savedInstanceState == null) {
                // The tab of the module named by the launch intent's "from_notification" is shown
                // first.
                String fromNotification = getIntent().getStringExtra("from_notification");
                for (int i = 0; i < moduleHelper.size(); i++) {
                    if (moduleHelper.get(i).getId().equals(fromNotification)) {
                        viewPager.setCurrentItem(i, false);
                    }
                }
                onTabSelected(viewPager.getCurrentItem());
            }
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    onTabSelected(position);
                }
            });
        }

        if (savedInstanceState != null) {
            // The fragments and the chosen tab come back by themselves, the title does not.
            setTopBarTitle(savedInstanceState.getString("top_bar_title"));
            if (fm.findFragmentById(R.id.swipe_tabs_content) != null) {
                contentContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A chosen tab closes what was opened over the tabs, gets the module's name as title, and
     * shows and refreshes its module.
     */
    private void onTabSelected(int position) {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack("base", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ModuleHelper.Modules module = moduleHelper.get(position);
        setTopBarTitle(module.getName());
        didOpenModule(module.getId(), module.getMod_type());
    }

    /**
     * Returns the fragment that shows the module modID: the one opened over the tabs, else the
     * tab's.
     */
    public Fragment getCurrentFragment(String modID) {
        return getFragmentManager().findFragmentByTag(modID);
    }

    /**
     * Shows the fragment over the tabs under the tag modID. The first back stack entry is named
     * "base" (MMRCapSays pops back to it), later ones by their module id.
     */
    @Override
    void changeDisplayedFragment(Fragment f, String modID, boolean addToBackStackWantedByApplication) {
        // Fragments in this activity read their module id from setModID instead of their tag.
        if (f instanceof MainFragment) {
            ((MainFragment) f).setModID(modID);
        }
        contentContainer.setVisibility(View.VISIBLE);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.swipe_tabs_content, f, modID);
        if (addToBackStackWantedByApplication) {
            transaction.addToBackStack(fm.getBackStackEntryCount() == 0 ? "base" : modID);
        }
        transaction.commit();
    }

    /**
     * The pages next to the shown one are built ahead and report their titles too, so a tab's
     * title is set when the tab is chosen, and only modules shown over the tabs set it here.
     */
    @Override
    public void onTopBarTitleChanged(String title) {
        if (contentContainer.getVisibility() == View.VISIBLE) {
            setTopBarTitle(title);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.navigation_swipe_tabs;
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
     * The shown module gets the back press first: the one over the tabs, else the chosen tab's.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getFragmentManager().findFragmentById(R.id.swipe_tabs_content);
        if (f == null && !moduleHelper.isEmpty()) {
            f = getCurrentFragment(moduleHelper.get(viewPager.getCurrentItem()).getId());
        }
        if (f instanceof OnBackPressSwipeTabsListener && ((OnBackPressSwipeTabsListener) f).onBackPressed()) {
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
