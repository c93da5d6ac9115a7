/*
 * Stand-in for the device maker's android.amazon.res.AmazonInternalHelper, which hands out the
 * typefaces built into the device's firmware, and which these machines lack. Here each typeface
 * comes from the app's raw helvetica_neue* font of that weight and style, or from the platform's
 * default of that style when the app's resources cannot give it.
 */
package android.amazon.res;

import android.app.ActivityThread;
import android.util.Log;

import com.amazon.bueller.launcher.R;

public class AmazonInternalHelper {
    private static final String TAG = AmazonInternalHelper.class.getSimpleName();

    /** The device's typefaces. */
    public static class Typeface {

        public static android.graphics.Typeface HELVETICA_LT_65MEDIUM() {
            return load(R.raw.helvetica_neue_medium, android.graphics.Typeface.NORMAL);
        }

        public static android.graphics.Typeface HELVETICA_LT_75Bold() {
            return load(R.raw.helvetica_neue_bold, android.graphics.Typeface.BOLD);
        }

        public static android.graphics.Typeface HELVETICA_NE_LT_45Light() {
            return load(R.raw.helvetica_neue_light, android.graphics.Typeface.NORMAL);
        }

        public static android.graphics.Typeface HELVETICA_LT_56Italic() {
            return load(R.raw.helvetica_neue_light_italic, android.graphics.Typeface.ITALIC);
        }

        public static android.graphics.Typeface HELVETICA_LT_76BoldItalic() {
            return load(R.raw.helvetica_neue_bold_italic, android.graphics.Typeface.BOLD_ITALIC);
        }

        private static android.graphics.Typeface load(int fontId, int style) {
            try {
                return ActivityThread.currentApplication().getResources().getFont(fontId);
            } catch (RuntimeException e) {
                Log.w(TAG, "Font " + fontId + " not loaded, using the platform's", e);
                return android.graphics.Typeface.defaultFromStyle(style);
            }
        }
    }
}
