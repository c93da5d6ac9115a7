package com.amazon.bueller.launcher.ui.animation;

/**
 * Holds a fixed number of property animations by index. Empty slots are skipped by the reset and
 * completion checks.
 */
public abstract class ObjectAnimator {

	private final Animation[] mAnimationList;

	public ObjectAnimator(int size) {
		mAnimationList = new Animation[size];
	}

	/**
	 * Commit changes internally
	 * 
	 * @return Whether or not anything changed
	 */
	public abstract boolean update();

	/**
	 * Commit changes to the object.
	 */
	public abstract void commit();

	/**
	 * Check if object is done etc.
	 */
	public boolean isComplete() {
		// A property of the object is done when all animations for that
		// property are done.
		boolean done = true;

		for (Animation a : mAnimationList) {
			if (a != null) {
				// a.isComplete is evaluated first, so every animation is checked even after one is
				// found incomplete. With all slots empty the result is true.
				done = a.isComplete() && done;
			}
		}

		return done;
	}

	public void reset() {
		for (Animation a : mAnimationList) {
			if (a != null) {
				a.reset();
			}
		}
	}

	protected Animation getAnimation(int index) {
		return mAnimationList[index];
	}

	protected void setAnimation(int index, Animation a) {
		mAnimationList[index] = a;
	}
}
