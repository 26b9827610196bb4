/*
 * Keeps one shared set of three top-level fragments and switches which of them is visible in a
 * container. getInstance builds the set lazily. showFragment adds a fragment the first time it is
 * shown, hides the other two and shows the chosen one in a single transaction. release removes all
 * three and drops the singleton, so the next getInstance creates new fragments.
 */
package com.zenranix.jiakao.android.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.mucang.android.busybox.lib.fragment.BusyboxFragment;
import cn.mucang.bitauto.BitAutoMainFragment;

public class MainFragmentSwitcher {

    private static MainFragmentSwitcher instance;
    /**
     * Fixed order: 0 is BitAutoMainFragment without a back button, 1 is DiscoveryFragment, 2 is an
     * embedded BusyboxFragment.
     */
    private FragmentHolder[] fragments;

    private MainFragmentSwitcher() {
        if (fragments == null || fragments.length == 0) {
            fragments = new FragmentHolder[3];
            fragments[0] = new FragmentHolder(new BitAutoMainFragment());
            fragments[1] = new FragmentHolder(new DiscoveryFragment());
            fragments[2] = new FragmentHolder(new BusyboxFragment());
            ((BusyboxFragment) fragments[2].fragment).setEmbedded(true);
            ((BitAutoMainFragment) fragments[0].fragment).setHasBack(false);
        }
    }

    public static MainFragmentSwitcher getInstance() {
        if (instance == null) {
            instance = new MainFragmentSwitcher();
        }

        return instance;
    }

    /**
     * fragmentIndexToShow must be 0 to 2, or the array access throws. The attached flag belongs to
     * the holder, not to the manager, so a fragment already added is not added again even when a
     * different manager is passed.
     */
    public void showFragment(FragmentManager manager, int containerId, int fragmentIndexToShow) {
        FragmentTransaction transaction = manager.beginTransaction();

        if (!fragments[fragmentIndexToShow].attached) {
            transaction.add(containerId, fragments[fragmentIndexToShow].fragment);
            fragments[fragmentIndexToShow].attached = true;
        }

        for (FragmentHolder fragment : fragments) {
            if (fragment != fragments[fragmentIndexToShow]) {
                transaction.hide(fragment.fragment);
            }
        }

        transaction.show(fragments[fragmentIndexToShow].fragment).commit();
    }

    public void release(FragmentManager manager) {
        for (FragmentHolder holder : fragments) {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved.
            manager.beginTransaction().remove(holder.fragment).commitAllowingStateLoss();
        }

        fragments = null;
        instance = null;
        System.gc();
    }

    private static class FragmentHolder {
        /**
         * Set to true as soon as the add is queued, before the transaction commits.
         */
        volatile boolean attached;
        Fragment fragment;

        public FragmentHolder(Fragment fragment) {
            this.fragment = fragment;
        }
    }
}
