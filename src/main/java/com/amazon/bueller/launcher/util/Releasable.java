package com.amazon.bueller.launcher.util;

/**
 * An object holding resources (animations, images, listeners) that it gives up on release().
 */
public interface Releasable {
    void release();
}
