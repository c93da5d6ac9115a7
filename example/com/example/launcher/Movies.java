/*
 * Builds the example's fixed catalog from parallel arrays indexed by movie number, so every array
 * needs one entry per title. Each call to all creates new Movie objects with ids movie0, movie1
 * and so on. A movie with a nonzero colour gets a PNG cover under the app's files directory, drawn
 * on first use and reused while that file exists.
 */
package com.example.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The example's movies; their cover images are files it draws on first use. */
public final class Movies {
    private static final String[] TITLES = {
        "Northern Lights", "The Long Harbour", "Paper Moons", "Quiet Engines", "Salt and Cedar",
        "Blue Hour", "Untitled Draft"
    };
    /**
     * A 0 marks a movie with no cover; each other value is the ARGB fill behind the title's
     * initial.
     */
    private static final int[] COLORS = {
        0xff2e6f9e, 0xffb5533c, 0xff5f8f3e, 0xff7d4e9a, 0xffc28f2c, 0xff3c8f8a, 0
    };
    private static final int[] YEARS = {2011, 2014, 2009, 2017, 2013, 2019, 2020};
    private static final int[] MINUTES = {104, 121, 96, 58, 112, 88, 131};
    /** Ratings out of 10, shown as half as many stars. */
    private static final int[] RATINGS = {8, 7, 9, 6, 7, 8, 5};
    private static final int[] REVIEWS = {412, 87, 1530, 23, 301, 64, 9};
    /**
     * The lengths vary from one line to a long paragraph, and the card shows them through
     * setEllipsizedDescriptionText.
     */
    private static final String[] DESCRIPTIONS = {
        "A lighthouse keeper on a northern island keeps a log of the lights he sees over the sea"
            + " each winter night, until one night the lights answer back and he sets out in a"
            + " small boat to find who is sending them, leaving the lamp to his daughter. She"
            + " keeps it burning through the longest storm of the year, reads his log from the"
            + " first page and learns that her mother once sailed after the same lights and never"
            + " wrote where they led.",
        "Two sisters run the last ferry across a long harbour.",
        "A paper maker's apprentice cuts a new moon every night for a town that lost its own.",
        "Engineers restore a silent steam engine for one last run.",
        "A cook follows the salt roads of the coast to the cedar hills where her family began,"
            + " collecting recipes, quarrels and old letters on the way, and finds that the"
            + " kitchen she left behind has kept every one of her secrets.",
        "The hour after sunset, told by five people waiting for the same bus.",
        "A writer cannot finish the first page."
    };

    /**
     * Only static members; never instantiated.
     */
    private Movies() {
    }

    /** @return the movies; the last has no cover image. */
    public static List<Movie> all(Context context) {
        final List<Movie> movies = new ArrayList<Movie>();
        // Every array is read at index i, so an array shorter than TITLES would throw
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < TITLES.length; i++) {
            // A 0 colour gives a null path and skips cover(), so no bitmap is ever drawn for index
            // 6, Untitled Draft.
            final String path = COLORS[i] == 0 ? null : cover(context, i).getAbsolutePath();
            // The id repeats the index: index 2 becomes "movie2", Paper Moons.
            movies.add(new Movie("movie" + i, TITLES[i], path, YEARS[i], MINUTES[i], RATINGS[i],
                    REVIEWS[i], DESCRIPTIONS[i]));
        }
        return movies;
    }

    private static File cover(Context context, int index) {
        // Index 2 maps to covers/movie2.png, the same name as the movie's id.
        final File file = new File(context.getFilesDir(), "covers/movie" + index + ".png");
        // An existing file is returned as it is, so each cover is drawn at most once per install.
        if (!file.exists()) {
            final Bitmap bitmap = Bitmap.createBitmap(150, 225, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLORS[index]);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(64);
            paint.setTextAlign(Paint.Align.CENTER);
            // Draws the title's first letter, "P" for Paper Moons. It is centred at x 75, half of
            // the 150 width, with its baseline at y 135, about a third of the 64-pixel text size
            // below the middle of 112.5.
            canvas.drawText(TITLES[index].substring(0, 1), 75, 135, paint);
            // Creates the covers directory first, since the stream cannot open a file in a
            // directory that does not exist.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write becomes unchecked, so all() fails instead of returning a movie
                // whose path has no file.
                throw new IllegalStateException(e);
            }
        }
        return file;
    }
}
