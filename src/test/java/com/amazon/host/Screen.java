package com.amazon.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The host's screen: draws the windows' frames, prints each visible view of every window (class,
 * id, text, and for a WebView the document it loaded) and writes the windows, composed, to a PNG
 * file.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * Draws every window once, as the display does each frame (the host draws nothing by itself):
     * carousels and the mini details card place their children while drawing.
     */
    public static void frame() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                        Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Prints the screen and writes it to the given PNG file. */
    public static void show(File png) throws IOException {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        View first = global.getRootView(global.getViewRootNames()[0]);
        int width = first.getResources().getDisplayMetrics().widthPixels;
        int height = first.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        String[] names = global.getViewRootNames();
        // Windows in their z-order: the activity's base window first, then dialogs over it.
        Arrays.sort(names, Comparator.comparingInt(name -> type(global.getRootView(name))));
        for (String name : names) {
            View root = global.getRootView(name);
            if (root.getVisibility() != View.VISIBLE) {
                continue;
            }
            Rect frame = new Rect();
            int gravity = Gravity.TOP | Gravity.LEFT;
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                gravity = lp.gravity == 0 ? gravity : lp.gravity;
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
            }
            Gravity.apply(gravity, root.getWidth(), root.getHeight(),
                    new Rect(0, 0, width, height), frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
            // Printed once drawn: views that place their children while drawing have placed them.
            System.out.println("window " + name);
            print(root, "  ");
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath());
    }

    private static int type(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) root.getLayoutParams()).type : 0;
    }

    private static void print(View view, String indent) {
        // Views drawn fully transparent or laid out to an empty frame do not show; the host's web
        // view keeps no size, and is printed for its document.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f
                || (view.getWidth() == 0 && view.getHeight() == 0 && !(view instanceof WebView))) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof WebView) {
            System.out.println(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
