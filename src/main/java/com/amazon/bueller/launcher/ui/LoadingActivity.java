package com.amazon.bueller.launcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.view.ShimmerTextView;
import com.amazon.bueller.launcher.util.CustomTypefaceSpan;
import com.amazon.bueller.launcher.util.FontUtils;
import com.amazon.bueller.launcher.util.SingleTaskScheduler;

import java.util.concurrent.TimeUnit;

/**
 * Base loading screen Activity that launches the next activity once loading
 * completes or times out.
 *
 */
public abstract class LoadingActivity extends ActivityBase
{
	private final static String TAG = LoadingActivity.class.getSimpleName();
    private final static long MS_DELAY_BEFORE_SHOWING_LOADING_TEXT = 2000;

    private final static long LOADING_TEXT_ANIMATION_DURATION_MS = 500;

    private ShimmerTextView mLoadingText;

    private boolean mLaunchedNextActivity = false;
    private final SingleTaskScheduler mTimeoutScheduler = new SingleTaskScheduler();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // loading text starts hidden and is faded in after a delay
        setContentView(R.layout.loading_activity);
        mLoadingText = (ShimmerTextView) findViewById(R.id.loading_text);
        final SpannableString initialText = new SpannableString(getResources().getString(R.string.loading_without_title));
        mLoadingText.setText(initialText, TextView.BufferType.SPANNABLE);
        mLoadingText.setVisibility(View.GONE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        final long maxTimeout = getMaxLoadingTimeMs();
        // Zero or negative disables the timeout, so loading then ends only when the subclass calls
        // launchNextActivity.
        if (maxTimeout > 0)
        {
        	final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					launchNextActivity();
				}
            };        	
        	mTimeoutScheduler.schedule(runnable, maxTimeout, TimeUnit.MILLISECONDS);
        }

        // Posted on every start; fadeInLoadingText checks isFinishing so a late run after leaving
        // does nothing.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
				fadeInLoadingText();
            }
        }, MS_DELAY_BEFORE_SHOWING_LOADING_TEXT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        assert mLaunchedNextActivity;
        // Cancels the timeout so it cannot fire launchNextActivity after destruction.
        mTimeoutScheduler.removePendingRunnable();
    }

    /**
     * Removes any waiting call to {@link #launchNextActivity()}. Subclasses should make
     * sure to call this once they definitively know they are not going to timeout.
     */
    protected void removePendingLaunchNextActivity()
    {
        mTimeoutScheduler.removePendingRunnable();
    }

    /**
     * Set the title of the content being loaded
     * @param title A string representing the title
     */
    protected void setLoadingTitle(final String title)
    {
        // only update the text while this screen is still active
        if (!mLaunchedNextActivity &&
            !isFinishing() && title != null )
        {
            final String loadingText = getString(R.string.loading_with_title, title);

            // lastIndexOf finds the inserted title even if the surrounding text contains the same
            // words earlier; if absent, plain text is shown without the bold italic span.
            final int titleStartingIdx = loadingText.lastIndexOf(title);
            if ( titleStartingIdx != -1 )
            {
                final SpannableString ss = new SpannableString(loadingText);
                ss.setSpan(CustomTypefaceSpan.getTypefaceSpan(FontUtils.FontType.HelveticaNeueBoldItalic), titleStartingIdx, title.length() + titleStartingIdx, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mLoadingText.setText(ss, TextView.BufferType.SPANNABLE);
            }
            else
            {
                mLoadingText.setText(loadingText);
            }
        }
    }

    /**
     * Launches the next activity in the content previews flow.
     * @return true iff the activity appropriately launched.
     * Subsequent calls return false.
     */
    protected boolean launchNextActivity()
    {
        // Cancelled first so a manual launch and the timeout cannot both run.
        mTimeoutScheduler.removePendingRunnable();
        if (!mLaunchedNextActivity)
        {
            // Set before any checks so the launch is attempted at most once, even if it fails.
            mLaunchedNextActivity = true;

            final Intent nextActivityIntent = getNextActivityIntent();
            if (nextActivityIntent != null)
            {
                if (!isFinishing())
                {
                    startActivity(nextActivityIntent);
                    finish();
                    return true;
                }
                Log.i(TAG, "Tried to launch the next activity, but the user already left the loading screen");
            }
            else
            {
                Log.e(TAG, "Trying to launch activity, don't have intent to use");
            }
            // Reached when there is no intent or the screen is already finishing; the screen still
            // closes and false is returned.
            finish();
        }

        return false;
    }

    protected final boolean hasLaunchedNextActivity()
    {
        return mLaunchedNextActivity;
    }

    /**
     * For a long enough loading time, this will fade in the loading text
     */
    private void fadeInLoadingText()
    {
        if (!isFinishing())
        {
	        mLoadingText.setVisibility(View.VISIBLE);
	        // Starting from alpha 0 makes the text fade in over 500 ms after being made visible.
	        mLoadingText.setAlpha(0f);
	        mLoadingText.animate().alpha(1f).setDuration(LOADING_TEXT_ANIMATION_DURATION_MS);
        }
    }

    /**
     * Can return 0 or a negative value to specify that loading timeout should be disabled
     */
    protected abstract long getMaxLoadingTimeMs();

    /**
     * Provides the intent to launch to move this loading screen further down the flow
     */
    protected abstract Intent getNextActivityIntent();
}
