package com.amazon.bueller.launcher.util;

import java.util.ArrayList;

/**
 * Provides an interface for notifying listeners when a user is navigating
 * around an app.  Major navigation changes include navigating through
 * levels or performing certain kinds of searches.  Minor navigation changes
 * include filtering or changes to scope constraints.  This can be used to
 * notify the user that a previous major change, say a level or difficulty, has
 * changed and that the application's prediction / presentation for that content
 * may have changed.
 */
public class UserNavigationTracker {
    public enum NavigationSize {
        MAJOR,
        MINOR,
    };

    public interface OnUserNavigatedListener {
        public void onUserNavigated(NavigationSize size);
    }


    /**
     * Created eagerly, so getInstance() never returns null.
     */
    private static final UserNavigationTracker sInstance = new UserNavigationTracker();

    // Only used on UI thread
    private final ArrayList<OnUserNavigatedListener> mListeners =
            new ArrayList<OnUserNavigatedListener>();


    private UserNavigationTracker() {
    }

    /**
     * Returns the shared tracker instance.
     */
    public static UserNavigationTracker getInstance() {
        return sInstance;
    }

    /**
     * Adds a listener to be notified of navigation changes.  Should only be
     * called from the UI thread.
     */
    public void addOnUserNavigatedListener(OnUserNavigatedListener l) {
        // Duplicates are allowed, and such a listener is notified once per add.
        mListeners.add(l);
    }

    /**
     * Removes a listener.
     */
    public void removeOnUserNavigatedListener(OnUserNavigatedListener l) {
        // Removes one occurrence only.
        mListeners.remove(l);
    }

    /**
     * Invoke onUserNavigated() on all the listeners with the specified
     * NavigationSize argument.
     */
    public void reportUserNavigated(NavigationSize size) {
        // Iterates by index, so listeners added during dispatch are also notified in the same
        // pass. A listener that removes itself or an earlier entry makes the next listener be
        // skipped.
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onUserNavigated(size);
        }
    }

}
