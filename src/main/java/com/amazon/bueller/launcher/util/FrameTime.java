package com.amazon.bueller.launcher.util;

import android.view.Choreographer;

import java.lang.reflect.Field;

/**
 * Helper class that allows the retrieval of the default frame time.
 */
public final class FrameTime {

  /**
   * About 33.3 ms, two frames at 60 fps; a frame time older than this counts as stale.
   */
  private static final int MAX_FRAME_DURATION_NS = 33333333;  // To smooth over long frames.
  private static Choreographer sChoreographer = null;
  private static Field sLastFrameTimeField = null;

  /**
   * Retrieves the choreographer's last frame time.
   * @return the last frame time in nanoseconds, or the current time if it is unavailable or stale.
   */
  public static long getNanos() {
    long currentTime = System.nanoTime();

    // The lookup runs only once; if the reflection fails, every later call returns
    // System.nanoTime.
    if (sChoreographer == null) {
      sChoreographer = Choreographer.getInstance();

      // Reads private Choreographer fields via reflection.
      try {
        Field useFrameTime = sChoreographer.getClass().getDeclaredField("USE_FRAME_TIME");
        useFrameTime.setAccessible(true);

        // Frame time is used only when Choreographer reports USE_FRAME_TIME; otherwise
        // sLastFrameTimeField stays null.
        if (useFrameTime.getBoolean(sChoreographer)){
          sLastFrameTimeField = sChoreographer.getClass().getDeclaredField("mLastFrameTimeNanos");
          sLastFrameTimeField.setAccessible(true);
        }
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    // If we successfully got access to the last frame time...
    if (sLastFrameTimeField != null) {
      try {
        long lastFrameTime = sLastFrameTimeField.getLong(sChoreographer);

        // Only use the last frame time if it is not older than the maximum frame duration. Before
        // the first frame it is Long.MIN_VALUE, which the difference would overflow past.
        if (lastFrameTime >= currentTime - MAX_FRAME_DURATION_NS) {
          return lastFrameTime;
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    return currentTime;
  }
}
