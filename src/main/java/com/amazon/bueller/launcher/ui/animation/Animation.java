package com.amazon.bueller.launcher.ui.animation;

import android.util.Log;

import com.amazon.bueller.launcher.util.FrameTime;
import com.amazon.bueller.launcher.util.Releasable;

/**
 * An abstract base class for an animation.
 *
 */
public abstract class Animation implements Releasable {
    private static final boolean DEBUG = false;

    /**
     * Caps the time a single update can advance, so a long stall moves the animation at most 0.1
     * seconds instead of jumping ahead.
     */
    public static float MAX_UPDATE_TIMESTEP = 0.1f;

    /**
     * Step added per update in frame-locked mode, giving a fixed 60 fps timeline.
     */
    public static float FRAME_UPDATE_TIME = 1.0f / 60.0f;

    // Change this to force all animations to use locked framerate of 60 fps.
    public static boolean DEBUG_FORCE_FRAME_LOCK = false;

    public static void init()
    {
    }

    public float mFrameTime = 0;

    private float mAnimTime = 0;
    private float mRawTime = 0;

    /** Time to complete the animation, a negative value means it never completes */
    protected float mDuration;

    /** Object controlling delta time */
    protected IInterpolator mInterpolator;

    protected boolean mFrameLock;

    /**
     * Leaves mInterpolator null; update and initialPosition would throw until setInterpolator is
     * called, as AnimationCache does.
     */
    public Animation() {
        mInterpolator = null;
        mDuration = 0.0f;
    }

    public Animation(IInterpolator interpolator, float duration, boolean frameLock) {
        initialize(interpolator, duration, frameLock);
    }

    private void initialize(IInterpolator interpolator, float duration, boolean frameLock) {
        mInterpolator = interpolator;
        mDuration = duration;
        mAnimTime = 0;
        mFrameTime = 0;
        mFrameLock = frameLock;
        mRawTime = rawTime();
    }

    /**
     * Collects dropped-frame statistics; frames are counted in whole 60 fps periods.
     */
    private static class DroppedFrameCounter {
        private static final int sLogIntervalSecs = 10;
        private static final float sMillisPerFrame = 16.666668f;
        private static final float sDroppedFrameThresholdMillis = 20.0f;

        private long mLastFrameTimeNanos = -1;
        private long mLastLogTimeNanos = -1;
        private int mDroppedFrames = 0;
        private float mLongestFrameDurationMillis = -1;
        private final int mPerSecondDroppedFrames[] = new int[sLogIntervalSecs];

        public void update(long frameTimeNanos) {
            if (mLastLogTimeNanos < 0) {
                mLastLogTimeNanos = frameTimeNanos;
            }
            // Time since the window started; it selects the per-second bucket below.
            float secondsSinceLastLog = (frameTimeNanos - mLastLogTimeNanos) / 1e9f;

            if (mLastFrameTimeNanos > 0) {
                float lastFrameDurationMs = (frameTimeNanos - mLastFrameTimeNanos) / 1e6f;
                if (lastFrameDurationMs > sDroppedFrameThresholdMillis) {
                    // A 50 ms frame counts as (int)(50 / 16.67) = 3 dropped frames.
                    int droppedFrames = (int) (lastFrameDurationMs / sMillisPerFrame);
                    mDroppedFrames += droppedFrames;
                    // Clamped to the last bucket because the window can run past sLogIntervalSecs
                    // before it is logged.
                    mPerSecondDroppedFrames[Math.min((int) secondsSinceLastLog, mPerSecondDroppedFrames.length - 1)] += droppedFrames;
                }
                mLongestFrameDurationMillis = Math.max(mLongestFrameDurationMillis, lastFrameDurationMs);
            }

            // Logs once the window exceeds 10 seconds, then the next window starts at this frame.
            if (secondsSinceLastLog > sLogIntervalSecs) {
                mLastLogTimeNanos = frameTimeNanos;
                logStats(secondsSinceLastLog);
            }
            mLastFrameTimeNanos = frameTimeNanos;
        }

        private void logStats(float logInterval) {
            int consecutiveDroppedFrames = 0;
            if (mLongestFrameDurationMillis > sDroppedFrameThresholdMillis) {
                consecutiveDroppedFrames = (int) (mLongestFrameDurationMillis / sMillisPerFrame);
            }

            StringBuilder perSecDroppedFramesMsg = new StringBuilder();
            for (int i = 0; i < mPerSecondDroppedFrames.length; ++i) {
                perSecDroppedFramesMsg.append(mPerSecondDroppedFrames[i]);
                perSecDroppedFramesMsg.append(' ');
            }
            Log.i(
                DROPPED_FRAME_TAG,
                String.format("Dropped frames over %.1f seconds, %d dropped / %d total, consecutive: %d, per second: %s",
                        logInterval,
                        mDroppedFrames,
                        (int) (1000 * logInterval / sMillisPerFrame),
                        consecutiveDroppedFrames,
                        perSecDroppedFramesMsg));

            mDroppedFrames = 0;
            mLongestFrameDurationMillis = -1;
            for (int i = 0; i < mPerSecondDroppedFrames.length; ++i) {
                mPerSecondDroppedFrames[i] = 0;
            }
        }
    }

    private static final String DROPPED_FRAME_TAG = "DroppedFrames";
    private static DroppedFrameCounter mDroppedFrameCounter = null;

    /** Current time in seconds, the accumulated frame time when frame locked */
    private float rawTime() {
        // When frame locked, time advances only through mFrameTime, so each update counts as
        // exactly one 1/60 s frame whatever the wall clock says.
        if (mFrameLock || DEBUG_FORCE_FRAME_LOCK)
        {
            return mFrameTime;
        }

        return (float)(FrameTime.getNanos() / 1e9);
    }

    public Animation(IInterpolator interpolator, float duration) {
        this(interpolator, duration, false);
    }

    public void setInterpolator(IInterpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setDuration(float duration) {
        mDuration = duration;
    }

    @Override
    public void release() {
        // Do nothing by default (subclasses might want to)
    }

    public void reset() {
        mAnimTime = 0;
        mFrameTime = 0;
        mRawTime = rawTime();
    }

    /**
     * A negative duration means the animation never completes.
     */
    public boolean isComplete() {
        if (mDuration < 0.0f)
            return false;

        return mAnimTime >= mDuration;
    }

    public float update() {
        // Must run before rawTime so that a frame-locked animation sees this frame's step.
        mFrameTime += FRAME_UPDATE_TIME;
        final float deltaTime = rawTime() - mRawTime;
        mRawTime += deltaTime;

        mAnimTime += Math.min(deltaTime, MAX_UPDATE_TIMESTEP);
        // Clamps to the duration; a negative duration never completes, so it is not clamped.
        if (mDuration >= 0.0f)
            mAnimTime = Math.min(mAnimTime, mDuration);

        return mInterpolator.position(mAnimTime);
    }

    /** Get the position at the beginning of the animation, zero for no from animation */
    protected static float initialPosition(Animation from) {
        return (from == null) ? 0 : from.initialPosition();
    }

    /** Get the velocity at the beginning of the animation, zero for no from animation */
    protected static float initialVelocity(Animation from) {
        return (from == null) ? 0 : from.initialVelocity();
    }

    /**
     * Release the reference to an animation
     * @param animation the animation to release, may be null
     */
    protected static void release(Animation animation) {
        if(animation != null) {
            animation.release();
        }
    }

    /** Get the position at the beginning of the animation */
    protected float initialPosition() {
        // Reads the current animation time, not zero, so a transition continues from where "from"
        // is now.
        return mInterpolator.position(mAnimTime);
    }

    /** Get the velocity at the beginning of the animation */
    protected float initialVelocity() {
        return mInterpolator.velocity(mAnimTime);
    }
}
