package com.amazon.bueller.launcher.ui.details;

import android.app.Fragment;

/**
 * Provides GUI representation of a fragment and container
 */
public class DetailsTabInfo
{

    /**
     * Name of the tab
     */
    private final String mTabName;

    /**
     * Fragment to be added
     */
    private final Fragment mFragment;

    /**
     * Icon integer
     */
    private int mIcon = 0;

    /**
     * Constructs a new DetailsTabInfo
     * 
     * Each Details tab includes a tab name (the visible title in the menu), and a fragment.
     */
    public DetailsTabInfo(String tabName, Fragment fragment) {
        mTabName = tabName;
        mFragment = fragment;
    }
    
    /**
     * Constructs a new DetailsTabInfo
     * 
     * Each Details tab includes a tab name (the visible title in the menu), a fragment,
     * and an icon shown next to the tab name.
     */
    public DetailsTabInfo(String tabName, Fragment fragment, int icon) {
        mTabName = tabName;
        mFragment = fragment;
        // The icon is a drawable resource id; the two-argument constructor leaves it 0, which
        // means no icon.
        mIcon = icon;
    }

    public String getTabName() {
        return mTabName;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public int getIcon() {
        return mIcon;
    }
}
