package com.amazon.bueller.launcher.ui.animation;

/**
 * A Coast animation moves at a constant velocity using a linear interpolator.
 */
public class Coast extends Animation {

    /**
     * Create a new Coast animation that coasts at the given velocity for the
     * time needed to cover endPosition.
     * 
     * @param endPosition The ending position for the animation.
     * @param velocity The coasting velocity.
     * @return A new Coast animation.
     */
    public static Coast transition(float endPosition, float velocity) {
        // The duration is the distance divided by the speed. Example: 300 at a speed of 600 gives
        // 0.5. It always starts from position 0, and a velocity of 0 gives an infinite or NaN
        // duration.
        return transition(Math.abs(endPosition / velocity), velocity, null);
    }

    /**
     * Create a new Coast animation that coasts for dT. It will use the velocity
     * of the previous Animation as the coasting velocity.
     * 
     * @param dT The duration of the coast
     * @param previous The previous animation used to get the starting velocity
     * @return A new Coast animation.
     */
    public static Coast transition(float dT, Animation previous) {
        return transition(dT, initialVelocity(previous), previous);
    }

    /**
     * Create a new Coast animation that coasts for dT with the given velocity,
     * starting from the position of the previous Animation.
     * 
     * @param dT The duration of the coast
     * @param velocity The coasting velocity to use
     * @param previous The previous animation used to get the starting position
     * @return A new Coast animation.
     */
    public static Coast transition(float dT, float velocity, Animation previous) {
        // With previous set to null, initialPosition decides the start position.
        return new Coast(new Linear(velocity, initialPosition(previous)), dT);
    }

    /**
     * Create a new Coast animation that coasts for dT with
     * a constant target velocity
     * 
     * @param dT The duration of the coast
     * @param targetVelocity The coast velocity
     * @return A new Coast animation
     */
    public static Coast coast(float dT, float targetVelocity) {
        // The 0 selects the float y0 overload, so the coast starts at position 0.
        return coast(dT, targetVelocity, 0);
    }
    
    /**
     * Create a new Coast animation that coasts for dT with
     * a constant target velocity
     * 
     * @param dT The duration of the coast
     * @param targetVelocity The coast velocity
     * @param forceSyncFrame Passed on to the animation as its frame lock setting
     * @return A new Coast animation
     */
    public static Coast coast(float dT, float targetVelocity, boolean forceSyncFrame) {
        // Starts at position 0 and passes the frame lock flag through.
        return coast(dT, targetVelocity, 0, forceSyncFrame);
    }
    
    /**
     * Create a new Coast animation that coasts for dT with
     * a constant target velocity and a starting position of y0
     * 
     * @param dT The duration of the coast
     * @param targetVelocity The coast velocity
     * @param y0 The starting position of the animation
     * @return A new Coast animation
     */
	public static Coast coast(float dT, float targetVelocity, float y0) {
		return new Coast(new Linear(targetVelocity, y0), dT);
	}
	
	 /**
     * Create a new Coast animation that coasts for dT with
     * a constant target velocity and a starting position of y0
     * 
     * @param dT The duration of the coast
     * @param targetVelocity The coast velocity
     * @param y0 The starting position of the animation
     * @param forceSyncFrame Passed on to the animation as its frame lock setting
     * @return A new Coast animation
     */
	public static Coast coast(float dT, float targetVelocity, float y0, boolean forceSyncFrame) {
		return new Coast(new Linear(targetVelocity, y0), dT, forceSyncFrame);
	}

    private Coast(IInterpolator i, float dT) {
        super(i, dT);
    }
    
    private Coast(IInterpolator i, float dT, boolean forceSyncFrame) {
        super(i, dT, forceSyncFrame);
    }
}
