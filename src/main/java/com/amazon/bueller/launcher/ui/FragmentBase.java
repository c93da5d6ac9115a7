/*
 * Reports a major user navigation whenever this fragment becomes visible: on start if it is not
 * hidden, or when it is unhidden.
 */
package com.amazon.bueller.launcher.ui;

import android.app.Fragment;

import com.amazon.bueller.launcher.util.UserNavigationTracker;

/**
 * Base class for Bueller Fragment activities 
 *
 */
public class FragmentBase extends Fragment {

    @Override
    public void onStart()
    {
    	super.onStart();
        // A fragment that starts hidden reports later, from onHiddenChanged, once it is shown.
        if(!isHidden()) {
        	UserNavigationTracker.getInstance().reportUserNavigated(UserNavigationTracker.NavigationSize.MAJOR);
        }
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			UserNavigationTracker.getInstance().reportUserNavigated(UserNavigationTracker.NavigationSize.MAJOR);
		}
	}

}
