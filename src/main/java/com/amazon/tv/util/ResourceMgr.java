package com.amazon.tv.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class ResourceMgr {
    /**
     * Passed as the size argument when the constructor creates the string cache, so every lookup
     * shares one cache of this size.
     */
    private static final int CACHE_SIZE = 50;

    private static ResourceMgr sInstance;

    /**
     * Creates the single shared instance lazily, using UserLocationManager.getInstance(); the
     * context only matters on the first call, and later callers get the existing instance whatever
     * context they pass. Synchronization keeps concurrent first calls from creating two instances.
     */
    public static synchronized ResourceMgr getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourceMgr(context, UserLocationManager.getInstance());
        }
        return sInstance;
    }

    public String getString(Resource resource) {
        return getString(resource.getBaseResourceName());
    }

    public String[] getStringArray(Resource resource) {
        return getStringArray(resource.getBaseResourceName());
    }

    /**
     * Uses no overrides map plus the current preferred marketplace, default-locale qualifier and
     * country of residence, so results follow the user's location as it changes.
     */
    public String getString(String baseResourceName) {
        return getStringWithOverrides(null, baseResourceName, getPfm(), localeString(), getCor());
    }

    public String[] getStringArray(String baseResourceName) {
        final String cor = getCor();
        // The country code gets a "c" prefix, so "US" becomes "cUS"; a null country stays null
        // instead of becoming "cnull".
        final String corStr = (cor == null) ? null : "c" + cor;
        // lookupArray takes the country qualifier before the locale, the reverse of the order used
        // by lookup below.
        return mCache.lookupArray(QualifiedStringResourceCache.DEFAULT_POLICY_FACTORY,
                baseResourceName, getPfm(), corStr, localeString());
    }

    public String getStringWithOverrides(String overridesMap, String baseName) {
        return getStringWithOverrides(overridesMap, baseName, getPfm(), localeString(), getCor());
    }

    public String getStringWithOverrides(String overridesMap, Resource res) {
        return getStringWithOverrides(overridesMap, res.getBaseResourceName(), getPfm(), localeString(), getCor());
    }

    /**
     * Overloads that take an explicit marketplace pass a null country, so no country qualifier
     * reaches the cache, unlike getString(String).
     */
    public String getString(String baseName, String pfm) {
        return getStringWithOverrides(null, baseName, pfm, localeString(), null);
    }

    public String getStringWithOverrides(String overridesMap, String baseName, String pfm) {
        return getStringWithOverrides(overridesMap, baseName, pfm, localeString(), null);
    }

    public String getStringWithOverrides(String overridesMap, String baseName, String pfm, String locale) {
        return getStringWithOverrides(overridesMap, baseName, pfm, locale, null);
    }

    /**
     * Every string overload ends here; it applies the same "c" prefix rule as getStringArray
     * before querying the cache.
     */
    public String getStringWithOverrides(String overridesMap, String baseName, String pfm, String locale, String cor) {
        final String corStr = (cor == null) ? null : "c" + cor;
        return mCache.lookup(overridesMap, QualifiedStringResourceCache.DEFAULT_POLICY_FACTORY, baseName, pfm, corStr, locale);
    }

    /**
     * Returns the UserLocationManager object
     */
    public UserLocationManager getUserLocationManager() {
        return mUserLocationManager;
    }

    /**
     * Sets user locationManger if not already set
     */
    public synchronized void setUserLocationManagerIfNull(UserLocationManager userLocationManager){
    	// Keeps an existing manager and only fills an empty slot, whereas setUserLocationManager
    	// always replaces it.
    	if (mUserLocationManager == null){
    		mUserLocationManager = userLocationManager;
    	}
    }
    
    /**
     * Sets user location manager
     */
    public synchronized void setUserLocationManager(UserLocationManager userLocationManager){
        mUserLocationManager = userLocationManager;
    }

    public String getPfm(){
        // The location is read again on each call, so a replaced manager affects the next lookup;
        // a null manager here throws NullPointerException.
        return mUserLocationManager.getUserLocation().getPreferredMarketplace();
    }

    public String getCor(){
        return mUserLocationManager.getUserLocation().getCountryOfResidence();
    }

    protected ResourceMgr(Context context, UserLocationManager userLocationManager) {
        mCache = new QualifiedStringResourceCache(context, CACHE_SIZE);
        mUserLocationManager = userLocationManager;
    }

    /**
     * Maps each named resource to the base name that the cache resolves with marketplace, country
     * and locale qualifiers.
     */
    public static enum Resource {
        URI_MEDIABROWSE("uri_mediabrowse"),
        URI_AIV_PRIME("uri_aiv_prime"),
        URI_PRIME_CHECK("uri_prime"),
        URI_LEGAL_WEB_BASED_DETAILS("uri_legal_web_based_details"),
        URI_AMAZON_WEBSITE("uri_amazon_website"),
        URI_ACCOUNT_WEBSITE("uri_account_website"),
        URI_TOU_WEBSITE("uri_tou_website"),
        URI_SUPPORT_WEBSITE("uri_support_website"),
        URI_PRIME_WEBSITE("uri_prime_website"),
        URI_AIV("uri_aiv"),
        URI_AIV_SETTINGS("uri_aiv_settings"),
        URI_FIRE_TV_PRIME("uri_fire_tv_prime"),
        EBA_PRIME_PLAN("eba_prime_plan"),
        URI_FIRE_TV_SUPPORT("uri_fire_tv_support"),
        URI_FIRE_TV_MIRRORING("uri_fire_tv_mirroring"),

        APP_NAMES_HINT("search_hint_app_names"),
        ARTIST_NAMES_HINT("search_hint_artist_names"),
        BAND_NAMES_HINT("search_hint_band_names"),
        GAME_NAMES_HINT("search_hint_game_names"),
        MOVIE_TITLES_HINT("search_hint_movie_titles"),
        TV_TITLES_HINT("search_hint_tv_titles");


        public String getBaseResourceName() {
            return mBaseResourceName;
        }

        Resource(String baseResourceName) {
            mBaseResourceName = baseResourceName;
        }

        private final String mBaseResourceName;
    }

    /**
     * Created once in the constructor and used by every lookup on this instance.
     */
    private final QualifiedStringResourceCache mCache;

    /**
     * Not final, because the setters above may replace it after construction.
     */
    private UserLocationManager mUserLocationManager;

    /**
     * Builds the locale qualifier from the default locale: language alone when the country is
     * empty, otherwise language plus "_r" plus country, so English in the US gives "en_rUS".
     */
    private String localeString() {
        final Locale locale = Locale.getDefault();

        final String country = locale.getCountry();
        return (TextUtils.isEmpty(country)) ? locale.getLanguage() : locale.getLanguage() + "_r" + country;
    }
}
