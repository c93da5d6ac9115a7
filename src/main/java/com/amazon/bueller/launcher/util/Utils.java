package com.amazon.bueller.launcher.util;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.sics.IFileIdentifier;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Upper bound applied by getFromFuture; a future still pending after 5000 ms yields null
     * there.
     */
    public static final int FUTURE_TIMEOUT_MS = 5000;
    public static final String PC_PACKAGE = "com.amazon.parentalcontrols";
    public static final String PC_CHECK_PASSWORD_INTENT = "com.amazon.settings.CHECK_PARENTAL_PASSWORD";

    /**
     * One or more non-digit characters, so a whole run is removed by a single replacement.
     */
    private static final Pattern ANY_BUT_DIGITS = Pattern.compile("[^\\d]+");

    /**
     * Strips non-digits from a String.
     */
    public static String getOnlyDigits(final String input) {
        String result = null;
        if (input != null) {
            result = ANY_BUT_DIGITS.matcher(input).replaceAll("");
        }
        return result;
    }

    /**
     * Assumes min <= max; if min > max, values below min come back as min and the rest as max.
     */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    /**
     * Close a Closeable, logging any caught IOException.
     *
     * @param closeable may be null, in which case nothing happens
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream!", e);
            }
        }
    }

    /**
     * Test whether view is contained (at least partially) within the screen bounds.
     * NOTE: view will need to be attached to the active window for this to work correctly.
     * @return true if within the screen bounds, false if off-screen
     */
    public static boolean isViewWithinScreenBounds(final View view) {
        // Stays false when the view has no context, so a detached view counts as off-screen.
        boolean result = false;
        final int[] location = new int[] { -1, -1 };
        view.getLocationOnScreen(location);
        final int left = location[0];
        final int right = left + view.getWidth();
        final int top = location[1];
        final int bottom = top + view.getHeight();

        final Context context = view.getContext();
        if (context != null) {
            final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);

            // Edges touching the screen border still count as visible; a view 10 px wide at x =
            // -10 has right = 0 and is on screen.
            final boolean offTheScreen = (right < 0) || (left > size.x) ||
                                         (bottom < 0) || (top > size.y);
            result = !offTheScreen;
        }

        return result;
    }

    /**
     * Generic provider of data for a csv row.
     */
    public static interface RowDataProvider<T> {
        public String[] getRowData(T item);
    }

    /**
     * Overwrites the private app file each time. Rows for which the provider returns null are
     * skipped, and the header row is always written first.
     */
    public static <RowDataType> void saveCsvFile(
            final Context context,
            final String filename,
            final String[] headerRow,
            final Iterable<RowDataType> data,
            final RowDataProvider<RowDataType> rowDataProvider) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // The PrintStream is not closed itself; the flush below pushes its buffered text
            // before the underlying file stream is closed in the finally block.
            final PrintStream printStream = new PrintStream(fileOutputStream);

            final StringBuffer rowStringBuffer = new StringBuffer();
            Utils.writeCsvData(rowStringBuffer, headerRow);
            printStream.println(rowStringBuffer);

            for (final RowDataType rowItem : data) {
                final String[] rowData = rowDataProvider.getRowData(rowItem);
                if (rowData != null) {
                    // The buffer is reused, so it must be cleared before each row or rows would
                    // accumulate.
                    rowStringBuffer.setLength(0);
                    Utils.writeCsvData(rowStringBuffer, rowData);
                    printStream.println(rowStringBuffer);
                }
            }

            printStream.flush();
            if (printStream.checkError()) {
                throw new IOException("Error writing csv file " + filename);
            }
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * This will split the given list in to batches.
     *
     * @param list List to be partitioned
     * @param size Max size for each batch
     * @return List of Lists of each batch
     */
    public static <T> List<List<T>> partitionList(List<T> list, final int size) {
        List<List<T>> result = null;

        if (list != null && size > 0) {
            final int listSize = list.size();
            final int fullCount = listSize / size;
            final int finalCount = listSize % size;
            // Ten items with size 4 give two full batches and one batch of 2, so three slices in
            // all.
            final int numSlices = (finalCount > 0) ? fullCount + 1 : fullCount;

            result = new ArrayList<List<T>>(numSlices);

            for (int i = 0; i < fullCount; i++) {
                result.add(list.subList(i * size, (i + 1) * size));
            }

            if (finalCount > 0) {
                result.add(list.subList(listSize - finalCount, listSize));
            }
        }

        return result;
    }

    /**
     * Executes Future.get(timeout) to a Future<>.
     *
     * @return the result, or null if the timeout occurs, the future fails, or there is an interrupt.
     */
    public static Object getFromFuture(final Future<?> future) {
        Object obj = null;

        // Every failure is reported and turned into null, so callers cannot tell a timeout from a
        // null result.
        try {
            obj = future.get(FUTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            UnhandledException.onException(TAG, e);
        } catch (ExecutionException e) {
            UnhandledException.onException(TAG, e);
        } catch (TimeoutException e) {
            UnhandledException.onException(TAG, e);
        }

        return obj;
    }

    /**
     * Configures visibility for a given view.
     *
     * If no view is required and no tree is inflated, this method does nothing.
     *
     * If a view does not exist but the visibility is not GONE, this method will
     * inflate the tree.
     *
     * In all other cases, this method will determine the correct object to modify
     * the visibility for.
     */
    public static View setStubVisibility(final ViewStub viewStub, View appView, final int visibility) {
        View resultView = appView;
        if (appView != null) {
            appView.setVisibility(visibility);
        } else if ((visibility != View.GONE) && (viewStub != null)) {
            appView = viewStub.inflate();
            appView.setVisibility(visibility);
            resultView = appView;
        } else {
            resultView = null;
        }
        return resultView;
    }

    /**
     * Gets an inflated view.
     *
     * If no view is required and no tree is inflated, this method does nothing.
     *
     * If a view does not exist, this method will inflate and return the tree.
     *
     * In all other cases, it will return the existing view.
     */
    public static View getInflatedStub(final ViewStub viewStub, View appView) {
        if ((appView == null) && (viewStub != null)) {
            appView = viewStub.inflate();
        }

        return appView;
    }

    /**
     * Items are joined with comma and space. An item with a quote, comma or carriage return is
     * wrapped in quotes, its quotes are doubled and its line breaks are written as literal \r and
     * \n. A newline alone also triggers quoting. Null items are not allowed.
     */
    public static void writeCsvData(final StringBuffer csvRow, final String[] data) {
        boolean isFirst = true;
        for (final String item : data) {
            if (isFirst) {
                isFirst = false;
            } else {
                csvRow.append(", ");
            }
            final boolean containsSpecialChar = (item.indexOf('\"') >= 0) ||
                                                (item.indexOf(',') >= 0) ||
                                                (item.indexOf('\r') >= 0) ||
                                                (item.indexOf('\n') >= 0);
            if (containsSpecialChar) {
                csvRow.append("\"");
                csvRow.append(item.replace("\"", "\"\"").replace("\r", "\\r").replace("\n", "\\n"));
                csvRow.append("\"");
            } else {
                csvRow.append(item);
            }
        }
    }

    public static View inflateMoviesAndTvCarousel(Context context, boolean newCoverCarousel) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.carousel_movies_and_tv, null, false);

        View anchor = root.findViewById(R.id.tombstone);

        // The second argument passes root only for its layout params; false keeps the carousel
        // detached so it can be added at a chosen index below.
        int carouselLayout = newCoverCarousel ? R.layout.two_d_list_cover_carousel : R.layout.two_d_list_item_carousel;
        View carousel = inflater.inflate(carouselLayout, root, false);

        // the carousel goes right after the tombstone
        root.addView(carousel, root.indexOfChild(anchor) + 1);

        return root;
    }

    /**
     * Returns the cover art image url of the given item.
     *
     * @param coverItem the associated item to cover art, may be <code>null</code>
     * @return <code>null</code> if there is no item or its url is missing or empty, the url otherwise
     */
    public static String getCoverImageUrl(final CoverItemProvider<?> coverItem) {
        String imageUrl = null;
        if (coverItem != null) {
            final String coverImageUrl = coverItem.getImageUrl();
            if (coverImageUrl != null && coverImageUrl.isEmpty() == false) {
                imageUrl = coverImageUrl;
            }
        }
        return imageUrl;
    }

    /**
     * coverItem must not be null. A computed id is cached per urlParams on the item, so later
     * calls skip the ImageManager lookup; a null id is also stored.
     */
    public static IFileIdentifier getFileIdentifier(
            final CoverItemProvider<?> coverItem,
            final ImageManager.UrlParams urlParams) {

        IFileIdentifier fileId = coverItem.getCachedFileId(urlParams);

        if (fileId == null) {
            final String coverImageUrl = getCoverImageUrl(coverItem);
            if (coverImageUrl != null) {
                fileId =
                        ImageManager.getInstance().getImageId(coverImageUrl, urlParams);
                coverItem.setCachedFileId(urlParams, fileId);
            }
        }

        return fileId;
    }

    /**
     * @see Utils#getDurationString(StringBuilder, int, Context)
     */
    @Deprecated
    public static String getDurationString(int runtimeMin, final Context context) {
        final StringBuilder stringBuilder = new StringBuilder();
        final boolean durationExists = getDurationString(stringBuilder, runtimeMin, context);
        return durationExists ? stringBuilder.toString() : null;
    }

    /**
     * @param stringBuilder an empty StringBuilder which will be used for storing duration
     * @return {@code true} if there is some value to show, {@code false} otherwise
     */
    public static boolean getDurationString(StringBuilder stringBuilder, int runtimeMin, final Context context) {
        boolean durationExists = true;
        if( runtimeMin > 0 ) {
            final int lengthHour = runtimeMin / 60;
            final int lengthMin = runtimeMin % 60;

            if( lengthHour > 0 ) {
                stringBuilder.append(lengthHour);

                if( lengthHour == 1 ) {
                    stringBuilder.append(context.getString(R.string.runtime_value_singular_hour));
                } else {
                    stringBuilder.append(context.getString(R.string.runtime_value_plural_hour));
                }
            }

            if( lengthMin > 0 ) {
                stringBuilder.append(lengthMin);

                if( lengthMin == 1 ) {
                    stringBuilder.append(context.getString(R.string.runtime_value_singular_min));
                } else {
                    stringBuilder.append(context.getString(R.string.runtime_value_plural_min));
                }
            }
        } else {
            durationExists = false;
        }
        return durationExists;
    }

    /**
     * Check if the given logger tag can be logged.
     * <p>
     * Logger tags are allowed to be at most 23 chars long,
     * and Log.isLoggable might throw an IllegalArgumentException for longer tags.
     * <p>
     * This method does exactly what {@link Log#isLoggable} does but cuts off
     * the tags after their maximum length, preventing these exceptions.
     *
     * @param tag a tag to be checked against logging permission
     * @param level a level to be checked against tag and logging permissions
     * @return {@code true} if the given tag is allowed to be logged when there's a message for a given level
     */
    public static boolean isSafeLoggable(String tag, int level) {
        // Tags of 23 characters or more are cut to their first 23, so longer tags with the same
        // prefix share one logging setting.
        final int maxLength = 23;
        if (tag.length() >= maxLength) {
            return Log.isLoggable(tag.substring(0, maxLength), level);
        }
        return Log.isLoggable(tag, level);
    }
}
