package com.amazon.bueller.launcher.util;

import android.util.Log;

import java.util.Locale;

/**
 * All image URL insertion logic should be handled by the helper. That way we
 * can easily change how we insert new information into the URL.
 */
public final class ImageURLHelper {

    /**
     * Log tag taken from the class name, so it follows a rename.
     */
    private static final String TAG = ImageURLHelper.class.getSimpleName();

    //internal variables that could change over time
    private static final String DOT_UNDERSCORE = "._";
    private static final String PNG_FORMAT = "FMPNG_";

    /**
     * Stays null until initialize() runs; getInstance() returns it as it is.
     */
    private static ImageURLHelper sInstance = null;

    private static String sDefaultDimensionInstruction;

    public static ImageURLHelper getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "Image Downloader not initalized! Returning null!");
        }

        return sInstance;
    }

    /**
     * Static intialize method: stores the default Max Width and Max Height dimension string
     * that is inserted into the URL when making an insert call.
     */
    public static void initialize(int maxWidth, int maxHeight) {
        // Only the first call takes effect, so the default dimensions are fixed by whichever
        // caller initializes first.
        if (sInstance == null) {
            sInstance = new ImageURLHelper();

            //The default dimensions are set one time at startup. If different
            //dimensions are needed (e.g. for a bitmap needing different dimensions)
            //the explicit insertDimensions() call should be used
            sDefaultDimensionInstruction = getDimensionInstruction(maxWidth, maxHeight);
        } else {
            Log.e(TAG, "ImageURLHelper already initalized!");
        }
    }

    private ImageURLHelper() {
    }

    /**
     * Inserts our image scaling information into the URL at the proper location.
     */
    public static String insertDimensions(String url) {
        // A .png URL gets the PNG format instruction once; the contains check stops a second copy
        // when the URL already carries it.
        if (url.contains(".png") && !url.contains(PNG_FORMAT)) {
            url = insertProcessingInstruction(url, PNG_FORMAT);
        }

        // Before initialize() the default instruction is null and is appended as the text "null".
        return insertProcessingInstruction(url, sDefaultDimensionInstruction);
    }

    /**
     * Inserts the provided width/height values into the URL.
     */
    public static String insertDimensions(String url, int maxWidth, int maxHeight) {
        return insertProcessingInstruction(url, getDimensionInstruction(maxWidth, maxHeight));
    }

    public static String insertProcessingInstruction(String url, String processInstruction) {
        // find where the host ends, start searching after the scheme such as http://
        final int firstSlash = url.indexOf('/', url.indexOf("://") + 3);

        // Both hosts are only matched when they appear before the first slash after the scheme, so
        // a path or query naming them does not count.
        final int amazonIndex = url.indexOf("amazon.com");
        final int imdbIndex = url.indexOf("imdb.com");

        if ((amazonIndex > -1 && amazonIndex < firstSlash) ||
                (imdbIndex > -1 && imdbIndex < firstSlash)) {
            // insert scaling meta-data so the image is scaled by the server
            final int lastSlash = url.lastIndexOf('/');
            final int extensionIndex = url.lastIndexOf(".");

            // make sure the "." is in the file name
            if (extensionIndex > lastSlash) {
                final StringBuilder builder = new StringBuilder(
                        url.length() + processInstruction.length());
                // append the beginning portion
                builder.append(url, 0, extensionIndex);
                // add the necessary "." and new instruction
                if (!url.contains(DOT_UNDERSCORE)) {
                    // "._" is only added when the URL has none yet, so a second instruction joins
                    // the first without a new separator.
                    builder.append(DOT_UNDERSCORE);
                }
                builder.append(processInstruction);
                // append the rest of the URL
                builder.append(url, extensionIndex, url.length());
                return builder.toString();
            }

        }
        // URLs from other hosts, or whose last dot is not in the file name, come back unchanged.
        return url;
    }

    /**
     * Creates the Dimension string for inserting the scaling information
     * into the image URL so the image is resized on the fly.
     */
    private static String getDimensionInstruction(int maxWidth, int maxHeight) {
        // Produces "SX<width>_UY<height>_" with US digits whatever the device locale; for 300x400
        // the result is "SX300_UY400_".
        return String.format(Locale.US, "SX%1$d_UY%2$s_", maxWidth, maxHeight);
    }
}
