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
    private static final int[] COLORS = {
        0xff2e6f9e, 0xffb5533c, 0xff5f8f3e, 0xff7d4e9a, 0xffc28f2c, 0xff3c8f8a, 0
    };

    private Movies() {
    }

    /** @return the movies; the last has no cover image. */
    public static List<Movie> all(Context context) {
        final List<Movie> movies = new ArrayList<Movie>();
        for (int i = 0; i < TITLES.length; i++) {
            final String path = COLORS[i] == 0 ? null : cover(context, i).getAbsolutePath();
            movies.add(new Movie("movie" + i, TITLES[i], path));
        }
        return movies;
    }

    private static File cover(Context context, int index) {
        final File file = new File(context.getFilesDir(), "covers/movie" + index + ".png");
        if (!file.exists()) {
            final Bitmap bitmap = Bitmap.createBitmap(150, 225, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLORS[index]);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(64);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(TITLES[index].substring(0, 1), 75, 135, paint);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return file;
    }
}
