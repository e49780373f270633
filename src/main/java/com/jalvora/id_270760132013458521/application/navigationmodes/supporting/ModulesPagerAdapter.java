package com.jalvora.id_270760132013458521.application.navigationmodes.supporting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.ModulesList;

import java.util.List;

/**
 * One page a module for the swipe tabs, over the platform FragmentManager. A page's fragment is
 * added under its module id as tag, so it is found by tag like a module in the sliding menu, and
 * gets the module id through setModID. Pages out of reach are detached, not destroyed.
 */
public class ModulesPagerAdapter extends PagerAdapter {

    private static final ModulesList modulesList = new ModulesList();

    private final FragmentManager fm;
    private final List<ModuleHelper.Modules> modules;
    private FragmentTransaction currentTransaction;

    public ModulesPagerAdapter(FragmentManager fm, List<ModuleHelper.Modules> modules) {
        this.fm = fm;
        this.modules = modules;
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modules.get(position).getName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fm.beginTransaction();
        }
        ModuleHelper.Modules module = modules.get(position);
        Fragment f = fm.findFragmentByTag(module.getId());
        // A fragment with this tag outside the pager is the same module opened over the tabs.
        if (f != null && f.getId() == container.getId()) {
            currentTransaction.attach(f);
        } else {
            f = createFragment(module);
            currentTransaction.add(container.getId(), f, module.getId());
        }
        // A fragment the FragmentManager restored after a restart has lost its module id.
        if (f instanceof MainFragment) {
            ((MainFragment) f).setModID(module.getId());
        }
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fm.beginTransaction();
        }
        currentTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fm.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * The app's modules are all of known types (ApplicationSpottr drops the others), and module
     * classes have a public no-argument constructor.
     */
    private Fragment createFragment(ModuleHelper.Modules module) {
        try {
            return (Fragment) modulesList.getModuleForKey(module.getMod_type()).getClazz().newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
