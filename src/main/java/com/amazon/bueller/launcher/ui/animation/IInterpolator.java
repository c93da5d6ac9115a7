/*
 * Describes motion as position, velocity and acceleration over elapsed seconds.
 */
package com.amazon.bueller.launcher.ui.animation;

public interface IInterpolator {
    public float position(double deltaTimeSec);
    public float velocity(double deltaTimeSec);
    public float acceleration(double deltaTimeSec);
}
