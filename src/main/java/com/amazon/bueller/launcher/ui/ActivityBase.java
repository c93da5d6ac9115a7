package com.amazon.bueller.launcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.amazon.bueller.launcher.util.BuellerAnimationUtils;
import com.amazon.bueller.launcher.util.IDataLoadedListener;
import com.amazon.bueller.launcher.util.UserNavigationTracker;
import com.amazon.bueller.metrics.ClickStreamReporter;
import com.amazon.bueller.metrics.IClickStreamGenerator;
import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.tv.audio.LauncherAudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Activity class for Bueller used to make cross activity calls if needed.
 *
 */
public abstract class ActivityBase extends Activity implements IDataLoadedListener
{
    private static final String TAG = ActivityBase.class.getSimpleName();

    /**
     * Extra on the incoming intent. This is the marker 
     * that called this activity in another activity.
     */
    public static final String EXTRA_REF_MARKER = "refMarker";
    
    private static final String BUNDLE_REF_MARKER = "refMarker";
    
    private String mCallingRefMarker = null;
    //The audio manager for the activity
    private LauncherAudioManager mAudioManager;

    /** Handles setting the background on the focused window */
    protected WindowBackgroundManager mWindowBackgroundManager;
    
    private List<Runnable> mPostResumeListeners;
    
    private boolean mPrimaryDataLoaded=false;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Restore the calling ref marker from the saved state if present,
        // otherwise take it from the launch intent.

        super.onCreate(savedInstanceState);
        mWindowBackgroundManager = new WindowBackgroundManager(getWindow());
        // A saved bundle takes precedence over the intent, so a marker changed through
        // setRefMarker survives recreation; with no saved key and no extra the marker is null.
        if ( savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_REF_MARKER) )
        {
            mCallingRefMarker = savedInstanceState.getString(BUNDLE_REF_MARKER);
        }
        else
        {
            mCallingRefMarker = getIntent().getStringExtra(EXTRA_REF_MARKER);
        }
        
        final IClickStreamGenerator clickStreamGenerator = getClickStreamGenerator();
        // ON_CREATE generators report here once per creation; ON_PRIMARY_DATA_LOAD generators are
        // handled in onPrimaryDataLoaded instead.
        if((clickStreamGenerator != null) && (clickStreamGenerator.getMode() == IClickStreamGenerator.ReportMode.ON_CREATE)) {
        	recordClickStreamEvent(clickStreamGenerator);
        }
    }

    /**
     * Report user navigation even for major navigation event such as starting a new activity
     */
    @Override
    protected void onStart()
    {
        super.onStart();        
        UserNavigationTracker.getInstance().reportUserNavigated(UserNavigationTracker.NavigationSize.MAJOR);
        mWindowBackgroundManager.onActivityStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The audio context is released on every stop and rebuilt in onResume, so getAudioManager
        // returns null while the activity is stopped.
        mWindowBackgroundManager.onActivityStop();
        if(mAudioManager != null){
            mAudioManager.cleanupAudioContext();
            mAudioManager = null;
        }
    }

    /*
     * Reports a major user navigation when a new intent arrives
     */
    @Override
    protected void onNewIntent(Intent i)
    {
		super.onNewIntent(i);
		UserNavigationTracker.getInstance().reportUserNavigated(UserNavigationTracker.NavigationSize.MAJOR);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (BuellerAnimationUtils.isContentLaunched()) {
            BuellerAnimationUtils.applyLaunchOutOfContentAnimation(this);
        }
        // The null check keeps one manager across repeated resumes without a stop in between.
        if (mAudioManager == null) {
        	initAudioManager();
        }
    }
    
    /** Adds a listener that is run after every resume until it is removed or the activity is destroyed */
    public void addPostResumeListener(final Runnable onPostResume)
    {
    	if (mPostResumeListeners == null){
    		mPostResumeListeners = new ArrayList<Runnable>();
    	}
    	
    	mPostResumeListeners.add(onPostResume);    	
    }
    
    /**
     * Removes a listener from the ones called on subsequent resumes
     * @param onPostResume The listener to remove
     */
    public void removePostResumeListener(final Runnable onPostResume)
    {
    	if ( mPostResumeListeners != null )
    	{
    		mPostResumeListeners.remove(onPostResume);
    	}
    }
    
    @Override
    protected void onPostResume()
    {
    	super.onPostResume();
    	
    	if ( mPostResumeListeners != null )
    	{
    		// Iterates over a copy so a listener may add or remove listeners, including itself,
    		// while running without a ConcurrentModificationException.
    		final List<Runnable> itemsToRun = new ArrayList<Runnable>(mPostResumeListeners);
	    	for (final Runnable r : itemsToRun)
	    	{
				r.run();
			}
    	}
    }
    
    /**
     * Clean up resources as much as possible
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dropping the list releases every registered listener; later adds start a fresh list.
        mPostResumeListeners = null;
        mWindowBackgroundManager.onActivityDestroy();
    }
    
    /* (non-Javadoc)
     * @see com.amazon.bueller.launcher.util.IDataLoadedListener#primaryDataLoaded()
     */
    @Override
    public final void primaryDataLoaded()
    {
    	// mPrimaryDataLoaded is still false during the first call, which lets the base
    	// onPrimaryDataLoaded report only once; overrides must call super to keep that report.
    	onPrimaryDataLoaded();
    	// set after calling onPrimaryDataLoaded so we know if it had been called before
    	mPrimaryDataLoaded = true;
    }
    
    /**
     * Method devired classes can use to know when the primary data
     * for this activity has loaded.
     */
    public void onPrimaryDataLoaded()
    {
		final IClickStreamGenerator clickStreamGenerator = getClickStreamGenerator();
		// Repeat primaryDataLoaded calls see mPrimaryDataLoaded true and record nothing.
		if((clickStreamGenerator != null)
				&& (clickStreamGenerator.getMode() == IClickStreamGenerator.ReportMode.ON_PRIMARY_DATA_LOAD)
				&& (!mPrimaryDataLoaded))
		{
			recordClickStreamEvent(clickStreamGenerator);
		}    	
    }
    
    
    /**
     * (For defining ClickStreams)-
     * The derived class may override this method in order to define
     * an instance of IClickStreamGenerator. 
     * @return optional IClickStreamGenerator instance 
     */
    public IClickStreamGenerator getClickStreamGenerator(){
    	return null;
    }


    /**
     * Get the marker for how we got or conversely, who we called (if we know).  We can use this to
     * build up a referral list for a resource.
     * @return The ReferenceMarker that called this instance
     */
    public String getRefMarker()
    {
        return mCallingRefMarker;
    }
    
    
    /**
     * Set a new marker which indicates how we got or conversely, who we called
     * @param s A String representing who or what is calling
     */
    public void setRefMarker(final String s)
    {
        this.mCallingRefMarker = s;
    }

   /**
    * Records a click stream event using this activity's IClickStreamGenerator,
    * if it defines one.
    */
    public void recordClickStreamEvent()
    {
    	final IClickStreamGenerator clickStreamGenerator = getClickStreamGenerator();
    	if(clickStreamGenerator != null){ 
    		recordClickStreamEvent(clickStreamGenerator);
    	}
    }

    /**
     * Generates a ClickStreamMetricsEvent from the IClickStreamGenerator, and
     * hands it to the ClickStreamReporter to send up to metrics
     * @param clickStreamGenerator IClickStreamGenerator instance.
     */
    public void recordClickStreamEvent(final IClickStreamGenerator clickStreamGenerator)
    {
        // The current ref marker is attached to the event; a null event from the generator is
        // silently skipped.
        final ClickStreamMetricsEvent csme = clickStreamGenerator.createEvent();
        final String refMarker = getRefMarker();
        if(csme != null){
    		ClickStreamReporter.getInstance().recordClickStreamEvent(csme, refMarker);
    	}
    }

    /**
     * Saves any instance state
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written even when null, so a restored activity keeps a null marker rather than falling
        // back to the intent extra.
        outState.putString(BUNDLE_REF_MARKER, getRefMarker());
    }

    /**
     * Overrides onBackPressed by handling any exceptions thrown
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
        } catch (IllegalStateException e)
        {
            // Treated as a request to leave: the activity finishes instead of crashing.
            Log.w(TAG, "Caught IllegalStateException in onBackPressed()");
            finish();
        }
    }
    
    /**
     * 
     * Called prior to the options menu being displayed.  Returns false so
     * the options menu is not shown
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returning false suppresses the options menu in every subclass unless overridden.
        return false;
    }
    
	/**
	 * Returns the {@link LauncherAudioManager} reference.
	 * 
	 * @return LauncherAudioManager reference
	 */
    public LauncherAudioManager getAudioManager(){
    	return mAudioManager;
    }
   
    /**
     * Initializes the  {@link LauncherAudioManager}.
     */
    public void initAudioManager(){
        mAudioManager = new LauncherAudioManager(this);
    }
}
