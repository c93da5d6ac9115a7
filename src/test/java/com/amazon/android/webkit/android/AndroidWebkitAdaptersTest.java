/*
 * Checks that each Android adapter forwards every call to its platform web-view object and hands
 * the platform's callback answers back through the adapter's own callback type. It covers cookie
 * sync, geolocation permissions, the icon database and web storage. Robolectric shadows swap in
 * recording platform objects. Each call goes into the static list sCalls in the order made, and
 * each test compares that list whole. Answers collected in mReceived are compared the same way, so
 * both the calls and their order are checked.
 */
package com.amazon.android.webkit.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;

import com.amazon.android.webkit.AmazonValueCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The platform's web-view singletons are replaced by recording ones: each names the calls it gets
 * and answers each callback with a value of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidWebkitAdaptersTest.ShadowCookieSync.class,
        AndroidWebkitAdaptersTest.ShadowGeolocation.class,
        AndroidWebkitAdaptersTest.ShadowIconDatabase.class,
        AndroidWebkitAdaptersTest.ShadowStorage.class})
public class AndroidWebkitAdaptersTest {

    // Static because the shadow classes and their static platform objects cannot reach the test
    // instance; it is cleared before each test so one test's calls do not show up in the next.
    static final List<String> sCalls = new ArrayList<>();
    // Held per instance, and JUnit makes a new instance for each test, so it needs no clearing.
    private final List<Object> mReceived = new ArrayList<>();

    @Before
    public void clearCalls() {
        sCalls.clear();
    }

    // One generic receiver serves every callback type, so the Boolean, Set, Long and Map answers
    // land in one list in arrival order.
    private <T> AmazonValueCallback<T> receiver() {
        return value -> mReceived.add(value);
    }

    @Test
    public void cookieSyncManagerReachesThePlatform() {
        AndroidCookieSyncManager manager = new AndroidCookieSyncManager();
        // createInstance has no recording shadow, so it adds nothing to sCalls and the expected
        // list starts at startSync.
        manager.createInstance(RuntimeEnvironment.getApplication());
        manager.startSync();
        manager.sync();
        manager.resetSync();
        manager.stopSync();
        assertEquals(List.of("startSync", "sync", "resetSync", "stopSync"), sCalls);
    }

    @Test
    public void geolocationPermissionsPassCallsAndAnswers() {
        AndroidGeolocationPermissions permissions = new AndroidGeolocationPermissions();
        permissions.allow("https://a.example");
        permissions.clear("https://b.example");
        permissions.clearAll();
        // The shadow answers getAllowed with true at once, on the calling thread, so the answer is
        // in mReceived before the next call.
        permissions.getAllowed("https://a.example", receiver());
        permissions.getOrigins(receiver());
        assertEquals(List.of("allow https://a.example", "clear https://b.example", "clearAll",
                "getAllowed https://a.example", "getOrigins"), sCalls);
        // The order follows the calls: getAllowed's true first, then getOrigins' one-origin set.
        assertEquals(List.of(true, Collections.singleton("https://a.example")), mReceived);
    }

    @Test
    public void webIconDatabasePassesCallsAndIcons() {
        AndroidWebIconDatabase database = new AndroidWebIconDatabase();
        database.open("/data/icons");
        database.retainIconForPageUrl("https://a.example/");
        database.requestIconForPageUrl("https://a.example/",
                (url, icon) -> mReceived.add(url + " " + icon.getWidth()));
        database.releaseIconForPageUrl("https://a.example/");
        database.removeAllIcons();
        database.close();
        // bulkRequestIconForPageUrl is not called here, so "bulkRequest" must not appear.
        assertEquals(List.of("open /data/icons", "retain https://a.example/",
                "request https://a.example/", "release https://a.example/", "removeAllIcons",
                "close"), sCalls);
        assertEquals(List.of("https://a.example/ 16"), mReceived);
    }

    @Test
    public void webStoragePassesCallsAndAnswers() {
        AndroidWebStorage storage = new AndroidWebStorage();
        // The shadow stores this quota in its field, so getQuotaForOrigin answers 2048 back.
        storage.setQuotaForOrigin("https://a.example", 2048);
        storage.getQuotaForOrigin("https://a.example", receiver());
        storage.getUsageForOrigin("https://a.example", receiver());
        storage.getOrigins(receiver());
        storage.deleteOrigin("https://a.example");
        storage.deleteAllData();
        assertEquals(List.of("setQuota https://a.example 2048", "getQuota https://a.example",
                "getUsage https://a.example", "getOrigins", "deleteOrigin https://a.example",
                "deleteAllData"), sCalls);
        // The values are 2048L from the stored quota, the fixed 512L usage and an empty origins
        // map. The long literals matter because a boxed Integer never equals a Long.
        assertEquals(List.of(2048L, 512L, Collections.emptyMap()), mReceived);
        // Confirms that WebStorage.getInstance returns the shadow's object, so the answers above
        // came from it.
        assertSame(ShadowStorage.STORAGE, WebStorage.getInstance());
    }

    // Shadows just these four instance methods, each of which only appends its name to sCalls.
    @Implements(CookieSyncManager.class)
    public static class ShadowCookieSync {
        @Implementation
        protected void startSync() {
            sCalls.add("startSync");
        }

        @Implementation
        protected void sync() {
            sCalls.add("sync");
        }

        @Implementation
        protected void resetSync() {
            sCalls.add("resetSync");
        }

        @Implementation
        protected void stopSync() {
            sCalls.add("stopSync");
        }
    }

    @Implements(GeolocationPermissions.class)
    public static class ShadowGeolocation {
        /**
         * One shared object, returned by the shadowed getInstance; each callback is invoked at
         * once with a fixed value.
         */
        private static final GeolocationPermissions PERMISSIONS = new GeolocationPermissions() {
            @Override
            public void allow(String origin) {
                sCalls.add("allow " + origin);
            }

            @Override
            public void clear(String origin) {
                sCalls.add("clear " + origin);
            }

            @Override
            public void clearAll() {
                sCalls.add("clearAll");
            }

            @Override
            public void getAllowed(String origin, ValueCallback<Boolean> callback) {
                sCalls.add("getAllowed " + origin);
                callback.onReceiveValue(true);
            }

            @Override
            public void getOrigins(ValueCallback<Set<String>> callback) {
                sCalls.add("getOrigins");
                callback.onReceiveValue(Collections.singleton("https://a.example"));
            }
        };

        /**
         * Static shadow of the platform accessor, so GeolocationPermissions.getInstance yields
         * PERMISSIONS throughout the test.
         */
        @Implementation
        protected static GeolocationPermissions getInstance() {
            return PERMISSIONS;
        }
    }

    @Implements(WebIconDatabase.class)
    public static class ShadowIconDatabase {
        /**
         * A fixed database whose requestIconForPageUrl answers at once with a new 16 by 16
         * ARGB_8888 bitmap, while every other method only records itself.
         */
        private static final WebIconDatabase DATABASE = new WebIconDatabase() {
            @Override
            public void open(String path) {
                sCalls.add("open " + path);
            }

            @Override
            public void close() {
                sCalls.add("close");
            }

            @Override
            public void removeAllIcons() {
                sCalls.add("removeAllIcons");
            }

            @Override
            public void requestIconForPageUrl(String url, IconListener listener) {
                sCalls.add("request " + url);
                listener.onReceivedIcon(url, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void bulkRequestIconForPageUrl(android.content.ContentResolver resolver,
                    String where, IconListener listener) {
                // Records itself only and never calls the listener.
                sCalls.add("bulkRequest");
            }

            @Override
            public void retainIconForPageUrl(String url) {
                sCalls.add("retain " + url);
            }

            @Override
            public void releaseIconForPageUrl(String url) {
                sCalls.add("release " + url);
            }
        };

        @Implementation
        protected static WebIconDatabase getInstance() {
            return DATABASE;
        }
    }

    @Implements(WebStorage.class)
    public static class ShadowStorage {
        /**
         * Package-visible so the test can compare it by identity with WebStorage.getInstance.
         */
        static final WebStorage STORAGE = new WebStorage() {
            // Holds the last quota set, 0 until then, and answers it for any origin, since the
            // origin is not used.
            private long mQuota;

            @Override
            public void setQuotaForOrigin(String origin, long quota) {
                sCalls.add("setQuota " + origin + " " + quota);
                mQuota = quota;
            }

            @Override
            public void getQuotaForOrigin(String origin, ValueCallback<Long> callback) {
                sCalls.add("getQuota " + origin);
                callback.onReceiveValue(mQuota);
            }

            @Override
            public void getUsageForOrigin(String origin, ValueCallback<Long> callback) {
                sCalls.add("getUsage " + origin);
                // Usage is a fixed 512 whatever the origin.
                callback.onReceiveValue(512L);
            }

            // The callback takes a raw Map, as the overridden platform method declares it.
            @Override
            public void getOrigins(ValueCallback<Map> callback) {
                sCalls.add("getOrigins");
                callback.onReceiveValue(Collections.emptyMap());
            }

            @Override
            public void deleteOrigin(String origin) {
                sCalls.add("deleteOrigin " + origin);
            }

            @Override
            public void deleteAllData() {
                sCalls.add("deleteAllData");
            }
        };

        @Implementation
        protected static WebStorage getInstance() {
            return STORAGE;
        }
    }
}
