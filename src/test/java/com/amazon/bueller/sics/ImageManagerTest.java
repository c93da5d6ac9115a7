/*
 * Runs ImageManager end to end under Robolectric with native graphics. Images come from a local
 * HTTP server, local files or the missing-image resource, and Cover observers record what they are
 * told. Each test builds a manager and installs it as the shared instance, attaches covers, and
 * asks for loads. It then pumps the main looper until the covers reach the expected state, while
 * downloads and decodes finish on other threads. Other tests cover retries and error reports,
 * release, pinning and eviction, the caching policy that follows a paging view's region of
 * interest, and the screen-off cleanup of old downloads.
 */
package com.amazon.bueller.sics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ArrayAdapter;

import com.amazon.bueller.launcher.ui.carousel.DefaultMissingImageFactory;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.launcher.ui.list.PagingView;
import com.amazon.bueller.launcher.ui.list.RegionOfInterest;
import com.amazon.bueller.launcher.ui.list.RegionOfInterestListener;
import com.amazon.bueller.launcher.util.BackgroundTaskManager;
import com.amazon.bueller.launcher.util.BuellerSicsObserver;
import com.amazon.bueller.launcher.util.ResourceImageLoader;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

    private Context mContext;
    /**
     * Started by serve and stopped in tearDown, so each test gets its own port.
     */
    private HttpServer mServer;
    /**
     * Counts the requests the test server has answered; Cover reads it so each error can be tied
     * to a download attempt.
     */
    private final AtomicInteger mHits = new AtomicInteger();

    /** A cover as an app shows it: the bitmap while the image is ready. */
    private class Cover extends BuellerSicsObserver {
        /**
         * Bitmap of the observed image while it is shown, or null once it has been hidden.
         */
        Bitmap mShown;
        /**
         * Set when the manager evicts the observed image; the retry test pumps until this turns
         * true.
         */
        boolean mEvicted;
        /** The server's hit count at each error told. */
        final List<Integer> mErrors = new ArrayList<Integer>();

        /**
         * Observing starts in the constructor, before any loadImage call, so no state change from
         * the load is missed.
         */
        Cover(ImageManager imageManager, IFileIdentifier id) {
            super(imageManager);
            observeImageState(id);
        }

        @Override
        protected boolean showImage() {
            // Takes the bitmap out of the image's drawable, so the cast expects a BitmapDrawable.
            mShown = ((BitmapDrawable) getObservingImage().getDrawable()).getBitmap();
            return true;
        }

        @Override
        protected void hideImage() {
            mShown = null;
        }

        @Override
        public void onSicsError(ISicsImage image) {
            // Records how many requests the server had seen at this error, which tells the test
            // which attempt it followed.
            mErrors.add(mHits.get());
        }

        @Override
        public void onImageEvicted(ISicsImage image) {
            // The superclass still runs its own eviction handling after the flag is set.
            mEvicted = true;
            super.onImageEvicted(image);
        }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Process-wide singletons that keep the first context they get.
        for (Class<?> type : new Class<?>[] {ResourceImageLoader.class, BackgroundTaskManager.class}) {
            // Each sInstance field is set to null through reflection, so the next getInstance in
            // this test builds a fresh object.
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // Only tests that called serve have a server to stop; stop(0) closes it without waiting
        // for open exchanges.
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Downloads are cached in a covers folder under the cache dir; only cleanupDelay and the
     * on-disk count differ between tests.
     */
    private ImageManager manager(long cleanupDelay, int onDisk) {
        ImageManager manager = new ImageManager(mContext, new File(mContext.getCacheDir(), "covers"),
                "covers", -1, cleanupDelay, 105, onDisk);
        ImageManager.setInstance(manager);
        return manager;
    }

    /** Serves body with the status on 127.0.0.1, counting hits; returns the image's URL. */
    private String serve(final byte[] body, final int status) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL uses the port actually
        // bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mHits.incrementAndGet();
            // A length of -1 tells HttpServer there is no body, so the 404 case sends headers
            // only.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/cover.png";
    }

    /** A PNG, red on the left half and blue on the right. */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Pixels sampled on each side of the middle show that a decode kept the image's left and
        // right halves in place.
        canvas.drawRect(width / 2, 0, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoded pixels match Color.RED and Color.BLUE exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(mContext.getFilesDir(), name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    /** Runs the main looper, a tenth of a second of its clock at a time, until done. */
    private static void pump(Callable<Boolean> done) throws Exception {
        // The timeout is measured in wall time, while each step advances the looper's clock by 100
        // ms; the short sleep gives background threads time to post results for the next step.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    @Test
    public void anHttpImageIsDownloadedAndShownWithinTheMaximumSize() throws Exception {
        ImageManager manager = manager(-1, 1000);
        IFileIdentifier id = manager.getImageId(serve(png(1000, 600), 200));
        Cover cover = new Cover(manager, id);
        manager.loadImage(id);
        // The cover is attached before loadImage, so it is told when the downloaded image becomes
        // ready.
        pump(() -> cover.mShown != null);

        // 1000 x 600 does not fit 750 x 480: decoded at half size.
        assertEquals(500, cover.mShown.getWidth());
        // 500 × 300 is exactly half of 1000 × 600 in each direction.
        assertEquals(300, cover.mShown.getHeight());
        assertEquals(Color.RED, cover.mShown.getPixel(10, 150));
        assertEquals(Color.BLUE, cover.mShown.getPixel(490, 150));
        // The cache dir then holds one download whose file name maps back to the identifier's
        // filename, and the server saw a single request.
        File[] downloads = new File(manager.getCacheDir()).listFiles();
        assertEquals(1, downloads.length);
        assertEquals(id.getFilename(), manager.getUrlFromFile(downloads[0]));
        assertEquals(1, mHits.get());
    }

    @Test
    public void aLocalFileAndARegisteredResourceImageAreShown() throws Exception {
        ImageManager manager = manager(-1, 1000);
        File local = file("local.png", png(40, 20));
        // A local file is identified by its absolute path and is read without going through the
        // server.
        Cover localCover = new Cover(manager, manager.getImageId(local.getAbsolutePath()));
        Cover missingCover = new Cover(manager,
                new DefaultMissingImageFactory(mContext, manager).getMissingImage(null));
        manager.loadImage(localCover.getObservingImageId());
        manager.loadImage(missingCover.getObservingImageId());
        pump(() -> localCover.mShown != null && missingCover.mShown != null);

        assertEquals(40, localCover.mShown.getWidth());
        assertEquals(Color.RED, localCover.mShown.getPixel(5, 10));
        assertEquals(Color.BLUE, localCover.mShown.getPixel(35, 10));
        // The missing image is expected to paint this opaque color in its corner.
        assertEquals(0xff6d6d6d, missingCover.mShown.getPixel(5, 5));
    }

    @Test
    public void aFailingDownloadIsRetriedThenReported() throws Exception {
        ImageManager manager = manager(-1, 1000);
        // An empty 404 response makes every download attempt fail.
        IFileIdentifier id = manager.getImageId(serve(new byte[0], 404));
        Cover cover = new Cover(manager, id);
        manager.loadImage(id);
        // The hit count at each error ties it to an attempt; the trailing pair of 6s shows that
        // the error at eviction came with no new request.
        pump(() -> cover.mEvicted);

        // Five retries, then the error once more as the image leaves the cache.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 6), cover.mErrors.subList(0, 7));
        // A failed image is never shown.
        assertNull(cover.mShown);
    }

    @Test
    public void releasingAndEvictingImagesFreesThem() throws Exception {
        ImageManager manager = manager(-1, 1000);
        File a = file("a.png", png(8, 8));
        File b = file("b.png", png(8, 8));
        Cover coverA = new Cover(manager, manager.getImageId(a.getAbsolutePath()));
        Cover coverB = new Cover(manager, manager.getImageId(b.getAbsolutePath()));
        manager.loadImage(coverA.getObservingImageId());
        // pinImage loads B like loadImage does, and also keeps it shown after releaseImage.
        manager.pinImage(coverB.getObservingImageId());
        pump(() -> coverA.mShown != null && coverB.mShown != null);

        // Releasing A hides its cover and drops its drawable, but the image stays Downloaded, so
        // only the memory is freed.
        manager.releaseImage(coverA.getObservingImageId());
        ISicsImage imageA = coverA.getObservingImage();
        assertNull(coverA.mShown);
        assertNull(imageA.getDrawable());
        assertEquals(SicsImageState.Downloaded, imageA.getImageState(SicsOperationProgress.Current));
        // Releasing the pinned B leaves it shown.
        manager.releaseImage(coverB.getObservingImageId());
        assertNotNull("pinned", coverB.mShown);

        // evictAll drops even the pinned image from memory, while the local source files stay on
        // disk.
        manager.evictAll();
        assertNull(coverB.mShown);
        assertNull(coverB.getObservingImage().getDrawable());
        assertTrue(a.isFile() && b.isFile());
    }

    @Test
    public void theCachingPolicyLoadsTheRegionOfInterestWithItsBuffer() throws Exception {
        ImageManager manager = manager(-1, 1000);
        // Runs any work still pending on the main looper before the policy is attached.
        ShadowLooper.idleMainLooper();
        List<Object> items = new ArrayList<Object>();
        IFileIdentifier[] ids = new IFileIdentifier[20];
        for (int i = 0; i < ids.length; i++) {
            String path = new File(mContext.getFilesDir(), "cover" + i + ".png").getAbsolutePath();
            // Each item is a CoverItemProvider proxy whose getImageUrl returns its own path and
            // whose other methods return null; the files are never written, since only request
            // states are checked.
            items.add(Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {CoverItemProvider.class},
                    (proxy, method, args) -> method.getName().equals("getImageUrl") ? path : null));
            ids[i] = manager.getImageId(path);
        }
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(mContext, 0, items);
        RegionOfInterest region = new RegionOfInterest();
        // The paging view is a proxy that answers four methods: listeners go to the shared region,
        // the region and the adapter are returned, and wrap-around is off; every other method
        // returns null.
        PagingView view = (PagingView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PagingView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addRegionOfInterestListener":
                            region.addListener((RegionOfInterestListener) args[0]);
                            return null;
                        case "getRegionOfInterest":
                            return region;
                        case "getAdapter":
                            return adapter;
                        case "getWrap":
                            return false;
                        default:
                            return null;
                    }
                });
        // Constructed only for its effect; it follows the region through the view it was given.
        new SICSCachingPolicy(manager, view);

        region.startTransaction();
        // A region of 10 to 13 is expected to request items 5 through 17, five before the start
        // and five past the end index.
        region.endTransaction(10, 13);
        assertRequested(manager, ids, 5, 18);
        region.startTransaction();
        // Moving to 0 to 3 requests 0 through 7, clipped at 0 since wrap is off; requests already
        // made for 5 to 17 remain, giving 0 through 17.
        region.endTransaction(0, 3);
        assertRequested(manager, ids, 0, 18);
    }

    /**
     * Expects Available as the requested state for indices in [from, to) and NotLoaded for all
     * others.
     */
    private static void assertRequested(ImageManager manager, IFileIdentifier[] ids, int from,
            int to) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals("item " + i,
                    i >= from && i < to ? SicsImageState.Available : SicsImageState.NotLoaded,
                    manager.getSicsImage(ids[i]).getImageState(SicsOperationProgress.Request));
        }
    }

    @Test
    public void withTheScreenOffTheCleanupKeepsTheNewestDownloadsUpToTheLimit() throws Exception {
        ImageManager manager = manager(200, 3);
        ShadowLooper.idleMainLooper();
        File dir = new File(manager.getCacheDir());
        List<String> names = new ArrayList<String>();
        // A name that is not a valid URL encoding sits beside six encoded URLs to show that
        // cleanup also removes it.
        names.add("%zz");
        for (int i = 1; i < 7; i++) {
            names.add(URLEncoder.encode("http://127.0.0.1:9/cover" + i + ".png", "UTF-8"));
        }
        for (int i = 0; i < names.size(); i++) {
            File download = new File(dir, names.get(i));
            FileUtils.writeStringToFile(download, "x", "UTF-8");
            // Modification times rise with the index, so %zz is the oldest file and cover6 the
            // newest.
            download.setLastModified(1000000L * (i + 1));
        }

        // Screen off followed at once by screen on; even after the 200 ms cleanup delay has
        // passed, all seven files remain.
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        assertEquals("screen on cancels", 7, dir.list().length);

        // A screen-off that is left alone lets cleanup run; it keeps the three newest downloads,
        // cover4 to cover6, and deletes the older ones, %zz included.
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pump(() -> dir.list().length <= 3);
        assertEquals(new HashSet<String>(names.subList(4, 7)),
                new HashSet<String>(Arrays.asList(dir.list())));
    }
}
