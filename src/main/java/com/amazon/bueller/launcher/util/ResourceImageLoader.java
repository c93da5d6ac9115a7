/*
 * Turns registered drawable resources into image files under a static_assets folder in the app
 * cache directory, so they can be loaded by file path. A caller first calls register() with a path
 * and a resource id, then calls load() for it. The first load of a path queues a copy task on a
 * single-thread executor, and later loads of the same path join its callback set. When the copy
 * finishes, every waiting callback gets the path and the image is marked READY. Loads after that
 * answer at once, on the calling thread.
 */
package com.amazon.bueller.launcher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ResourceImageLoader {
    private static final String TAG = ResourceImageLoader.class.getSimpleName();
    /**
     * Holds the context passed on the first getInstance call; contexts passed later are ignored.
     */
    private static ResourceImageLoader sInstance;

    private final Context mContext;
    private final ThreadPoolExecutor mExecutor;
    private final String mResourceImageDir;
    /**
     * Both maps are changed by register and load and by onPostExecute, which AsyncTask runs on the
     * main thread, without any locking.
     */
    private final Map<String, ResourceImageData> mRegisteredImages = new HashMap<String, ResourceImageData>();
    /**
     * Holds an entry only while a copy for that path is in flight; that entry is what stops a
     * second copy task from starting.
     */
    private final Map<String, Set<Callback>> mRequests = new HashMap<String, Set<Callback>>();

    public enum State {
        UNREGISTERED,
        REGISTERED,
        READY,
    }

    public interface Callback {
        void onResourceImageLoaded(String path);
    }

    private ResourceImageLoader(Context context) {
        mContext = context;
        mResourceImageDir = new File(mContext.getCacheDir(), "static_assets").getPath();
        // A core size of zero with an unbounded queue keeps at most one worker, so copies run one
        // after another, and the idle thread ends after one second.
        mExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                                                       new NamedThreadFactory(ResourceImageLoader.class.getSimpleName()));
    }

    public static ResourceImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourceImageLoader(context);
        }
        return sInstance;
    }

    private String getResourceImageDir() {
        return mResourceImageDir;
    }

    public String getPath(String name) {
        return mResourceImageDir + File.separator + name;
    }

    public boolean isResourceImage(String path) {
        return path.startsWith(mResourceImageDir);
    }

    public void register(String path, int resourceId) {
        ResourceImageData previouslyRegisteredResourceImage = mRegisteredImages.get(path);
        if (previouslyRegisteredResourceImage != null &&
            previouslyRegisteredResourceImage.resourceId != resourceId) {
            Log.e(TAG, "Invalid ResourceImageLoader.register() call.");
        } else {
            // Registering the same path with the same id again replaces the entry, which resets it
            // to not ready.
            mRegisteredImages.put(path, new ResourceImageData(resourceId));
        }
    }

    public State getImageState(String path) {
        ResourceImageData data = mRegisteredImages.get(path);
        return data == null ? State.UNREGISTERED : data.ready ? State.READY : State.REGISTERED;
    }

    public void load(String path, Callback callback) {
        State state = getImageState(path);
        if (state == State.UNREGISTERED) {
            throw new RuntimeException("Bad request to ResourceImageLoader.load()");
        } else if (state == State.REGISTERED) {
            Set<Callback> callbacks = mRequests.get(path);
            if (callbacks != null) {
                // A HashSet, so the same callback added twice is called only once.
                callbacks.add(callback);
            } else {
                Set<Callback> newCallbacks = new HashSet<Callback>();
                newCallbacks.add(callback);
                mRequests.put(path, newCallbacks);
                new CopyResourceImageTask(path, mRegisteredImages.get(path).resourceId).executeOnExecutor(mExecutor);
            }
        } else {
            callback.onResourceImageLoaded(path);
        }
    }

    private static class ResourceImageData {
        public int resourceId;
        public boolean ready;

        public ResourceImageData(int resourceId) {
            ready = false;
            this.resourceId = resourceId;
        }
    }

    private class CopyResourceImageTask extends AsyncTask<Void, Void, Void> {
        private final String mPath;
        private final int mResourceId;

        public CopyResourceImageTask(String path, int resourceId) {
            mPath = path;
            mResourceId = resourceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // mkdir returns false when the folder already exists; its result is not checked.
            new File(getResourceImageDir()).mkdir();
            Resources res = mContext.getResources();
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(res, mResourceId);
                if (bitmap != null) {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(mPath));
                    String suffix = getFileSuffix(mPath);
                    // The suffix match is case-sensitive: cover.jpg is written as JPEG, while
                    // cover.JPG or a path without a dot is written as PNG, which ignores the
                    // quality argument.
                    bitmap.compress(suffix.equals("jpg") || suffix.equals("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to copy resource image.");
            }
            return null;
        }

        private String getFileSuffix(String path) {
            int index = path.lastIndexOf(".");
            return index == -1 ? "" : path.substring(index + 1);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether the write succeeded, failed with IOException or the resource did not
            // decode, so READY means the copy was attempted, not that the file exists.
            mRegisteredImages.get(mPath).ready = true;
            Set<Callback> callbacks = mRequests.remove(mPath);
            for (Callback callback : callbacks) {
                callback.onResourceImageLoaded(mPath);
            }
        }
    }
}
