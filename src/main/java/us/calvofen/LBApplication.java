/*
 * Acts as the process-wide application object. Its startup wires up crash reporting, the REST
 * client, the message and database managers, fonts and the image loader. It also registers a
 * listener that, when the app leaves the foreground, locks the screen and drops the MQTT link.
 * Most of the class is a typed layer over the default SharedPreferences: each setter commits
 * synchronously and returns the commit result, and each getter supplies a fixed default when its
 * key is absent. Beside that it keeps in-memory state shared between screens, such as list
 * adapters, sticker sets, comment lists, invitations and groups. clearAllCache returns everything
 * to a signed-out state while keeping the last login email, and onCreate must run before any
 * preference accessor because it assigns the handle they all use.
 */
package us.calvofen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

import us.calvofen.adapter.CouponAdapter;
import us.calvofen.adapter.DateAdapter;
import us.calvofen.adapter.EmoticonTabAdapter;
import us.calvofen.adapter.LBAlbumAdapter;
import us.calvofen.adapter.LBCountDownAdapter;
import us.calvofen.adapter.LBListAdapter;
import us.calvofen.adapter.LBListItemAdapter;
import us.calvofen.adapter.LBMessageAdapter;
import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.adapter.LBNotificationAdapter;
import us.calvofen.adapter.MemoAdapter;
import us.calvofen.adapter.PhotoAdapter;
import us.calvofen.adapter.PhotoMomentListAdapter;
import us.calvofen.adapter.PhotoViewPagerAdapter;
import us.calvofen.component.LBMessageManager;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.manager.AppForegroundStateManager;
import us.calvofen.model.Comment;
import us.calvofen.model.LBEmoticon;
import us.calvofen.model.LBGroup;
import us.calvofen.model.LBInvitation;
import us.calvofen.model.LBStickerSet;
import us.calvofen.model.LBUser;
import us.calvofen.network.LBRestClient;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.DashboardPreferenceName;
import us.calvofen.util.LBEmoticonHelper;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;
import us.calvofen.util.ObjectSerializer;
import us.calvofen.util.PreferenceName;

/**
 * An Android Application object lives as long as the process, so the fields below outlive every
 * activity. They are lost only when the process ends or when clearAllCache resets them.
 */
public class LBApplication extends MultiDexApplication {

    /**
     * Typefaces shared across the app, assigned by initializeTypefaces during onCreate. Both stay
     * null until then, so code that reads them earlier gets null.
     */
    public static class Fonts {
        public static Typeface MEMO;
        public static Typeface STATUS_NAME;
    }

    private static final String TAG = "LBApplication";

    /**
     * Handle to the default shared preferences, assigned in onCreate. Every preference getter and
     * setter below dereferences it, so none of them may run before onCreate.
     */
    private SharedPreferences mPref = null;

    public static final String ACTION_LOCALE_CHANGE = "us.calvofen.action.change.locale";

    /**
     * Indicates what method will be used to deliver push notifications to
     * this device: 'GCM' (Google Cloud Messaging).
     */
    public static String deviceType = "GCM";

    /**
     * Google Analytics tracker, configured from the global_tracker xml resource.
     */
    private Tracker mTracker;

    /**
     * Built lazily by getMessageAdapter with an empty list, so that getter never hands out null.
     * clearAllCache nulls it, and the next call then builds a fresh empty adapter.
     */
    private LBMessageAdapter messageAdapter;

    /**
     * Held only in memory and handed out as stored. The getter returns null until a screen
     * supplies an adapter through the setter, and clearAllCache nulls it again.
     */
    private LBMomentsAdapter momentsAdapter;

    /**
     * In-memory flag raised by setStateForApplicationDidBecomeActive. It is not written to
     * preferences and clearAllCache leaves it unchanged.
     */
    private boolean shouldUpdateUserStatus;

    /**
     * Sticker sets held in memory only. They are null until setStickerSets is called and are
     * nulled again by clearAllCache.
     */
    private List<LBStickerSet> stickerSets;

    /**
     * Built lazily by getEmoticonTabAdapter from the tab list that saveEmoticonTabList serialized
     * into preferences. It stays cached until clearAllCache or setEmoticonTabAdapter replaces it.
     */
    private EmoticonTabAdapter emoticonTabAdapter;

    /**
     * From here through countdownAdapter, each adapter is a plain in-memory slot. Its getter
     * returns whatever the matching setter stored, or null, and clearAllCache nulls every one of
     * them.
     */
    private LBAlbumAdapter mainAlbumAdapter;

    private LBAlbumAdapter albumAdapter;

    private PhotoAdapter photoAdapter;

    private PhotoViewPagerAdapter photoViewPagerAdapter;

    private PhotoMomentListAdapter photoMomentListAdapter;

    private LBListAdapter lbListAdapter;

    private LBListItemAdapter lbListItemAdapter;

    private MemoAdapter memoAdapter;

    private DateAdapter dateAdapter;

    private CouponAdapter couponAdapter;

    private LBNotificationAdapter notificationAdapter;

    private LBCountDownAdapter countdownAdapter;

    /**
     * Comment lists keyed by the concatenation of a type and a key. The map is created on demand
     * in getCommentList and nulled by clearAllCache.
     */
    private HashMap<String, List<Comment>> commentListHashMap;

    /**
     * Pager adapter stored by the main screen. It is null until set and is nulled by
     * clearAllCache.
     */
    private LBMainActivity.LBPagerAdapter pagerAdapter;

    /**
     * In-memory flag with a plain getter and setter. It is not persisted and clearAllCache does
     * not reset it.
     */
    private boolean resetTimelineAdapter;

    /**
     * The invitations, archived groups, current group and migme access token below live only in
     * memory. They are gone when the process ends, and clearAllCache does not reset them.
     */
    private ArrayList<LBInvitation> mLBInvitations;

    private List<LBGroup> mArchiveGroups;

    private LBGroup mCurrentGroup;

    private String migmeAccessToken;

    /**
     * Delay in milliseconds between startActivityTransitionTimer and wasInBackground turning true.
     * If stopActivityTransitionTimer is called within these 5000 ms, the task is cancelled and the
     * flag stays false.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 5000;
    /**
     * Timer and task from the most recent startActivityTransitionTimer call.
     * stopActivityTransitionTimer cancels both, and a cancelled Timer cannot schedule again, which
     * is why each start creates a new one.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Set to true on the Timer's own thread once the transition delay expires.
     * stopActivityTransitionTimer sets it back to false.
     */
    public boolean wasInBackground;

    /**
     * Runs once per process, before any activity is created. The steps below fill in the static
     * and instance state that the rest of the app relies on.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics is started first, so a crash in any later initialization step is reported.
        Fabric.with(this, new Crashlytics());

        LBRestClient.init(this);

        // All preference accessors depend on this assignment. The foreground listener registered
        // below also reads preferences through isSignedIn and isPartnerConnected.
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Loads the custom fonts into Fonts before any screen can ask for them.
        initializeTypefaces();

        LBMessageManager.init(this);

        LBDatabaseManager.init(this);

        AmazonUtil.refresh(this, null);

        // The listener fires on foreground-state changes. Its checks call back into this object,
        // so they read the preferences as they are at the moment the change happens, not at
        // registration.
        AppForegroundStateManager.getInstance()
                .addListener(
                        new AppForegroundStateManager.OnAppForegroundStateChangeListener() {
                            @Override
                            public void onAppForegroundStateChange(
                                    AppForegroundStateManager.AppForegroundState newState) {
                                // Any state other than IN_FOREGROUND counts as leaving the app, so
                                // both actions below run on every such change.
                                if (AppForegroundStateManager.AppForegroundState.IN_FOREGROUND != newState) {
                                    // The screen lock is set only when all three hold: an auth
                                    // token is stored, LBUtil reports the app as not in use, and
                                    // passcode lock is enabled. A signed-out user therefore never
                                    // gets a lock set here.
                                    if (LBApplication.this.isSignedIn()
                                            && !LBUtil
                                                    .isUsingApp(getApplicationContext())
                                            && LBUtil
                                                    .isPasscodeLockEnabled(getApplicationContext())) {
                                        LBLog.v(TAG, "setScreenLock");
                                        LBUtil.setScreenLock(
                                                getApplicationContext(),
                                                true);
                                    }
                                    // The MQTT link is dropped only when a partner id other than 0
                                    // is stored. Without a partner, nothing is disconnected.
                                    if (isPartnerConnected()) {
                                        LBMessageManager.disconnectMqtt();
                                    }
                                }
                            }
                        });

        // Configures the shared image loader with 3 loading threads at priority 3 and a
        // weak-reference memory cache. Only one decoded size per image is kept in memory, and
        // images are capped at 100x100 for the memory cache and 480x320 for the disk cache. Disk
        // cache files are named by the MD5 hash of their URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPoolSize(3)
                .threadPriority(3)
                .memoryCacheSize(1500000).memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory().memoryCacheExtraOptions(100, 100)
                .diskCacheExtraOptions(480, 320, null)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        // The ImageLoader singleton must be initialized before anything loads images through it.
        // Doing it in onCreate ensures that happens before any activity runs.
        ImageLoader.getInstance().init(config);
    }

    /**
     * attachBaseContext runs before onCreate. Installing MultiDex here means classes in secondary
     * dex files can be loaded by onCreate and by everything after it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the attached base context, which is why it comes after the super
        // call.
        MultiDex.install(this);
    }

    /**
     * Resets the app to a signed-out state. It drops the in-memory adapters and comment lists,
     * removes WebView cookies, unregisters GCM if it was registered, empties the database tables
     * and wipes preferences. The auth token goes with the preferences, so isSignedIn becomes
     * false, and the only stored value carried over is the last login email.
     */
    public void clearAllCache() {
        // The email is read before the preferences are cleared, because the clear removes it. It
        // is written back below under the last-login key.
        String lastLoginEmail = this.getEmail();

        // Nulled adapters are rebuilt on demand: getMessageAdapter and getEmoticonTabAdapter
        // create new ones, while the plain getters return null until a screen sets a new adapter.
        notificationAdapter = null;
        countdownAdapter = null;
        couponAdapter = null;
        dateAdapter = null;
        memoAdapter = null;
        mainAlbumAdapter = null;
        albumAdapter = null;
        photoAdapter = null;
        photoViewPagerAdapter = null;
        photoMomentListAdapter = null;
        lbListAdapter = null;
        lbListItemAdapter = null;
        messageAdapter = null;
        momentsAdapter = null;
        stickerSets = null;
        emoticonTabAdapter = null;
        pagerAdapter = null;
        commentListHashMap = null;

        // Remove cookies
        CookieSyncManager.createInstance(this);
        // Both persistent and session cookies are removed, and sync then flushes the cookie store
        // so the removal takes effect.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();

        // Unregister device
        if (getGCMRegistrationId() != null) {
            GCMRegistrar.setRegisteredOnServer(this, false);
            GCMRegistrar.unregister(this);
        }

        LBLog.v(TAG, "clearing all tables...");
        // Tables are emptied before the MQTT service stops, so the local database holds no account
        // data from this point on.
        LBDatabaseManager.clearAllTable();

        LBLog.v(TAG, "clearing all preferences...");
        // The first clear removes every stored key, including the auth token, user and partner
        // ids, and GCM registration id.
        mPref.edit().clear().commit();

        LBLog.v(TAG, "disabling mqtt...");
        // Stops the MQTT service after the account data is gone.
        LBMessageManager.stopMqttService();

        mPref.edit().clear()
                .putString(PreferenceName.LAST_LOGIN_EMAIL.getKey(), lastLoginEmail).commit();

        // Clears the REST client's own cache.
        LBRestClient.clearCache();

        // The tutorial and new-icon flags already read as true once their keys are gone. These
        // calls store true explicitly.
        setShowUserProfileTutorial(true);
        setShowModeTutorial(true);
        setShowPartnerProfileTutorial(true);
        setShowNewIconInDashboard(true);
        setShowNotesTutorial(true);
        // A null URL passed to putString removes the key, so each of these getters returns null
        // afterwards.
        setUserPublicImageUrl(null);
        setUserPublicCoverUrl(null);
        setPartnerPublicImageUrl(null);
        setPartnerPublicCoverUrl(null);
    }

    // Initialize custom fonts
    private void initializeTypefaces() {
        // Both fonts are read from the app's assets directory once. All later text views share
        // these Typeface instances through Fonts.
        Fonts.MEMO = Typeface.createFromAsset(getAssets(), "fonts/Rosemary.ttf");
        Fonts.STATUS_NAME = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.ttf");
    }

    /**
     * Lazily creates the message adapter with an empty list, so callers always receive one. The
     * instance is shared until setMessageAdapter or clearAllCache replaces it.
     */
    public LBMessageAdapter getMessageAdapter() {
        if (messageAdapter == null) {
            messageAdapter = new LBMessageAdapter(this, 0,
                    new ArrayList<>());
        }
        return messageAdapter;
    }

    /**
     * Storing null here makes the next getMessageAdapter call build a fresh empty adapter.
     */
    public void setMessageAdapter(LBMessageAdapter messageAdapter) {
        this.messageAdapter = messageAdapter;
    }

    // =================================================================================================
    // Getter and Setter Methods
    // =================================================================================================

    public int getUserId() {
        // The user id is stored as a decimal string and parsed back. A missing key yields 0, and
        // after setUserId(42) this returns 42. A stored value that is not an integer makes
        // Integer.valueOf throw NumberFormatException here.
        String userId = mPref.getString(PreferenceName.USER_ID.getKey(), null);
        return userId != null ? Integer.valueOf(userId) : 0;
    }

    /**
     * Like every preference setter in this class, it returns the result of commit(). commit writes
     * synchronously on the calling thread and reports whether the value reached persistent
     * storage.
     */
    public boolean setUserId(int userId) {
        return mPref.edit().putString(PreferenceName.USER_ID.getKey(), String.valueOf(userId)).commit();

    }

    public boolean isUserMale() {
        // Returns false when the key is absent, for example after clearAllCache.
        return mPref.getBoolean(PreferenceName.USER_IS_MALE.getKey(), false);
    }

    public boolean setUserMale(boolean isMale) {
        return mPref.edit().putBoolean(PreferenceName.USER_IS_MALE.getKey(), isMale).commit();
    }

    public boolean isPartnerMale() {
        // Returns false when the key is absent. clearPartnerData, by contrast, stores true under
        // this key.
        return mPref.getBoolean(PreferenceName.IS_PARTNER_MALE.getKey(), false);
    }

    public boolean setPartnerMale(boolean isMale) {
        return mPref.edit().putBoolean(PreferenceName.IS_PARTNER_MALE.getKey(), isMale).commit();
    }

    public boolean setEmail(String email) {
        return mPref.edit().putString(PreferenceName.EMAIL.getKey(), email).commit();
    }

    public String getEmail() {
        // clearAllCache reads this value before wiping preferences and keeps it as the last login
        // email.
        return mPref.getString(PreferenceName.EMAIL.getKey(), null);
    }

    public boolean setPartnerEmail(String partnerEmail) {
        return mPref.edit().putString(PreferenceName.PARTNER_EMAIL.getKey(), partnerEmail)
                .commit();
    }

    public String getPartnerEmail() {
        return mPref.getString(PreferenceName.PARTNER_EMAIL.getKey(), null);
    }

    public boolean setName(String name) {
        return mPref.edit().putString(PreferenceName.NAME.getKey(), name).commit();
    }

    public String getName() {
        return mPref.getString(PreferenceName.NAME.getKey(), null);
    }

    public boolean setUserRemindMoment(boolean remindMoment) {
        // Moment reminders default to false when the key has never been written.
        return mPref.edit().putBoolean(PreferenceName.MOMENT_REMINDERS.getKey(), remindMoment)
                .commit();
    }

    public boolean getUserRemindMoment() {
        return mPref.getBoolean(PreferenceName.MOMENT_REMINDERS.getKey(), false);
    }

    /**
     * A DateTime is stored as its ISO 8601 text from toString. A null date removes the key,
     * because putString with null acts as remove.
     */
    public boolean setUserBirthdate(DateTime birthdateDateTime) {
        return mPref.edit()
                .putString(PreferenceName.USER_BIRTHDATE.getKey(),
                        birthdateDateTime == null ? null : birthdateDateTime
                                .toString()).commit();
    }

    public DateTime getUserBirthdate() {
        // Returns null when nothing is stored. Otherwise the DateTime constructor parses the ISO
        // text, and a malformed value throws here instead of being caught.
        String temp = mPref.getString(PreferenceName.USER_BIRTHDATE.getKey(), null);
        return temp != null ? new DateTime(temp) : null;
    }

    public boolean setUserCountry(String userCountry) {
        return mPref.edit().putString(PreferenceName.USER_COUNTRY.getKey(), userCountry).commit();
    }

    public String getUserCountry() {
        return mPref.getString(PreferenceName.USER_COUNTRY.getKey(), null);
    }

    public boolean setUserTimeZone(String userTimeZone) {
        return mPref.edit().putString(PreferenceName.USER_TIMEZONE.getKey(), userTimeZone).commit();
    }

    public String getUserTimeZone() {
        return mPref.getString(PreferenceName.USER_TIMEZONE.getKey(), null);
    }

    public boolean setUserMood(String userMood) {
        // The user's mood, status, cover and image URLs, public key and the partner's public key
        // use DashboardPreferenceName keys. They sit in the same default preferences as the
        // PreferenceName keys, so clearAllCache wipes them too.
        return mPref.edit().putString(DashboardPreferenceName.USER_MOOD.getKey(), userMood)
                .commit();
    }

    public String getUserMood() {
        return mPref.getString(DashboardPreferenceName.USER_MOOD.getKey(), null);
    }

    public boolean setUserStatus(String userStatus) {
        return mPref.edit().putString(DashboardPreferenceName.USER_STATUS.getKey(), userStatus)
                .commit();
    }

    public String getUserStatus() {
        return mPref.getString(DashboardPreferenceName.USER_STATUS.getKey(), null);
    }

    public boolean setUserPublicCoverUrl(String userPublicCoverUrl) {
        return mPref.edit()
                .putString(DashboardPreferenceName.USER_PUBLIC_COVER_URL.getKey(), userPublicCoverUrl)
                .commit();
    }

    public String getUserPublicCoverUrl() {
        return mPref.getString(DashboardPreferenceName.USER_PUBLIC_COVER_URL.getKey(), null);
    }

    public boolean setUserPublicImageUrl(String userPublicImageUrl) {
        return mPref.edit()
                .putString(DashboardPreferenceName.USER_PUBLIC_IMAGE_URL.getKey(), userPublicImageUrl)
                .commit();
    }

    public String getUserPublicImageUrl() {
        return mPref.getString(DashboardPreferenceName.USER_PUBLIC_IMAGE_URL.getKey(), null);
    }

    public boolean setUserPublicKey(String userPublicKey) {
        // Stored under a DashboardPreferenceName key. setUserData writes it only when the server
        // supplied a key.
        return mPref.edit().putString(DashboardPreferenceName.USER_PUBLIC_KEY.getKey(), userPublicKey).commit();
    }

    public String getUserPublicKey() {
        return mPref.getString(DashboardPreferenceName.USER_PUBLIC_KEY.getKey(), null);
    }

    public boolean setPartnerPublicKey(String partnerPublicKey) {
        return mPref.edit().putString(DashboardPreferenceName.PARTNER_PUBLIC_KEY.getKey(), partnerPublicKey).commit();
    }

    public String getPartnerPublicKey() {
        return mPref.getString(DashboardPreferenceName.PARTNER_PUBLIC_KEY.getKey(), null);
    }

    public boolean setUserRelationshipStatus(String relationshipStatus) {
        return mPref
                .edit()
                .putString(PreferenceName.USER_RELATIONSHIP_STATUS.getKey(), relationshipStatus)
                .commit();
    }

    public String getUserRelationshipStatus() {
        return mPref.getString(PreferenceName.USER_RELATIONSHIP_STATUS.getKey(), null);
    }

    public boolean setUserLanguage(String userLanguage) {
        return mPref.edit().putString(PreferenceName.USER_LANGUAGE.getKey(), userLanguage).commit();
    }

    public String getUserLanguage() {
        return mPref.getString(PreferenceName.USER_LANGUAGE.getKey(), null);
    }

    public String getUserLanguageFromCurrentLocale() {
        // Locale.toString yields the language, an underscore and the country, such as en_US. That
        // form is returned unchanged unless one of the two string arrays contains it.
        String userLanguage = getResources().getConfiguration().locale
                .toString();
        String[] zhHans = getResources().getStringArray(R.array.zhHans);
        String[] zhHant = getResources().getStringArray(R.array.zhHant);

        // A locale listed in the zhHans array is replaced by the script tag zh-Hans. The check
        // below then runs on the replaced value.
        if (Arrays.asList(zhHans).contains(userLanguage)) {
            userLanguage = "zh-Hans";
        }

        // A locale listed in the zhHant array is replaced by zh-Hant.
        if (Arrays.asList(zhHant).contains(userLanguage)) {
            userLanguage = "zh-Hant";
        }
        return userLanguage;
    }

    public boolean setPartnerName(String partnerName) {
        // Stored under the partner nickname key. setUserData writes the user's nickname for the
        // partner here, and setPartnerData writes the partner's own name to the same key.
        return mPref.edit().putString(PreferenceName.PARTNER_NICKNAME.getKey(), partnerName)
                .commit();
    }

    public String getPartnerName() {
        return mPref.getString(PreferenceName.PARTNER_NICKNAME.getKey(), null);
    }

    public int getPartnerId() {
        // Unlike the user id, the partner id is stored with putInt, so this key must only ever be
        // written by setPartnerId. A value of 0 means no partner.
        return mPref.getInt(PreferenceName.PARTNER_ID.getKey(), 0);
    }

    public boolean setPartnerId(int partnerId) {
        return mPref.edit().putInt(PreferenceName.PARTNER_ID.getKey(), partnerId)
                .commit();
    }

    public boolean setPartnerPublicCoverUrl(String partnerPublicCoverUrl) {
        // The partner's cover and image URLs use PreferenceName keys, while the user's equivalents
        // use DashboardPreferenceName keys.
        return mPref.edit()
                .putString(PreferenceName.PARTNER_PUBLIC_COVER_URL.getKey(), partnerPublicCoverUrl)
                .commit();
    }

    public String getPartnerPublicCoverUrl() {
        return mPref.getString(PreferenceName.PARTNER_PUBLIC_COVER_URL.getKey(), null);
    }

    public boolean setPartnerPublicImageUrl(String partnerPublicImageUrl) {
        return mPref.edit()
                .putString(PreferenceName.PARTNER_PUBLIC_IMAGE_URL.getKey(), partnerPublicImageUrl)
                .commit();
    }

    public String getPartnerPublicImageUrl() {
        return mPref.getString(PreferenceName.PARTNER_PUBLIC_IMAGE_URL.getKey(), null);
    }

    public boolean setPartnerMood(String partnerMood) {
        return mPref.edit().putString(PreferenceName.PARTNER_MOOD.getKey(), partnerMood).commit();
    }

    public String getPartnerMood() {
        return mPref.getString(PreferenceName.PARTNER_MOOD.getKey(), null);
    }

    public boolean setPartnerStatus(String partnerStatus) {
        return mPref.edit().putString(PreferenceName.PARTNER_STATUS.getKey(), partnerStatus)
                .commit();
    }

    public String getPartnerStatus() {
        return mPref.getString(PreferenceName.PARTNER_STATUS.getKey(), null);
    }

    public boolean setPartnerBirthDate(DateTime birthdateDateTime) {
        return mPref
                .edit()
                .putString(PreferenceName.PARTNER_BIRTHDATE.getKey(),
                        birthdateDateTime == null ? null : birthdateDateTime
                                .toString()).commit();
    }

    public DateTime getPartnerBirthdate() {
        String temp = mPref.getString(PreferenceName.PARTNER_BIRTHDATE.getKey(), null);
        return temp != null ? new DateTime(temp) : null;
    }

    public boolean isPartnerConnected() {
        // A partner counts as connected whenever the stored id is not 0, so clearPartnerData,
        // which writes 0, makes this return false. Each call also writes a verbose log line with
        // the id.
        int partnerId = mPref.getInt(PreferenceName.PARTNER_ID.getKey(), 0);
        LBLog.v(TAG, "isPartnerConnected: " + partnerId);
        return partnerId != 0;

    }

    public DateTime getPartnerLastOnlineAt() {
        // Unlike the birthdate getters, a parse failure is caught, its stack trace printed, and
        // null returned. Null therefore means either never stored or unreadable.
        String dtString = mPref.getString(PreferenceName.PARTNER_LAST_ONLINE_AT.getKey(), null);
        if (dtString != null) {
            try {
                return new DateTime(dtString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean setPartnerLastOnlineAt(DateTime dt) {
        // dt must be non-null, because toString is called on it directly.
        return mPref.edit().putString(PreferenceName.PARTNER_LAST_ONLINE_AT.getKey(), dt.toString())
                .commit();
    }

    public boolean setPartnerBattery(String batteryLevel) {
        return mPref.edit().putString(PreferenceName.PARTNER_BATTERY.getKey(), batteryLevel).commit();
    }

    public String getPartnerBattery() {
        return mPref.getString(PreferenceName.PARTNER_BATTERY.getKey(), null);
    }

    public boolean setPartnerLatitude(String partnerLatitude) {
        return mPref.edit().putString(PreferenceName.PARTNER_LATITUDE.getKey(), partnerLatitude)
                .commit();
    }

    public String getPartnerLatitude() {
        return mPref.getString(PreferenceName.PARTNER_LATITUDE.getKey(), null);
    }

    public float getPartnerLatitudeFloat() {
        // Coordinates are stored as text. A missing key makes parseFloat throw on null, and text
        // that is not a number throws too; both are swallowed and 0 is returned. So "37.5" gives
        // 37.5f, and an absent value gives 0f, the same as a real zero coordinate.
        String latitudeString = mPref.getString(PreferenceName.PARTNER_LATITUDE.getKey(), null);
        float f = 0;
        try {
            f = Float.parseFloat(latitudeString);
        } catch (Exception e) {
        }
        return f;
    }

    public boolean setPartnerLongitude(String partnerLongitude) {
        return mPref.edit().putString(PreferenceName.PARTNER_LONGITUDE.getKey(), partnerLongitude)
                .commit();
    }

    public String getPartnerLongitude() {
        return mPref.getString(PreferenceName.PARTNER_LONGITUDE.getKey(), null);
    }

    public float getPartnerLongitudeFloat() {
        // Same parsing rule as the latitude getter: a missing or unparseable value yields 0f.
        String longitudeString = mPref.getString(PreferenceName.PARTNER_LONGITUDE.getKey(), null);
        float f = 0;
        try {
            f = Float.parseFloat(longitudeString);
        } catch (Exception e) {
        }
        return f;
    }

    public boolean setPartnerTimezone(String timezone) {
        return mPref.edit().putString(PreferenceName.PARTNER_TIMEZONE.getKey(), timezone).commit();
    }

    public String getPartnerTimezone() {
        return mPref.getString(PreferenceName.PARTNER_TIMEZONE.getKey(), null);
    }

    public DateTime getPartnerUpdatedAt() {
        // Returns null both when no timestamp is stored and when the stored text fails to parse.
        String dtString = mPref.getString(PreferenceName.PARTNER_UPDATED_AT.getKey(), null);
        if (dtString != null) {
            try {
                return new DateTime(dtString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean setPartnerUpdatedAt(DateTime dt) {
        // dt must be non-null, since its toString is called without a check.
        return mPref.edit().putString(PreferenceName.PARTNER_UPDATED_AT.getKey(), dt.toString())
                .commit();
    }

    public boolean setUserBattery(String batteryLevel) {
        return mPref.edit().putString(PreferenceName.USER_BATTERY.getKey(), batteryLevel).commit();
    }

    public String getUserBattery() {
        return mPref.getString(PreferenceName.USER_BATTERY.getKey(), null);
    }

    public boolean setUserLatitude(String userLatitude) {
        return mPref.edit().putString(PreferenceName.USER_LATITUDE.getKey(), userLatitude).commit();
    }

    public String getUserLatitude() {
        return mPref.getString(PreferenceName.USER_LATITUDE.getKey(), null);
    }

    public float getUserLatitudeFloat() {
        // Same rule as the partner coordinates: a missing or non-numeric value becomes 0f.
        String latitudeString = mPref.getString(PreferenceName.USER_LATITUDE.getKey(), null);
        float f = 0;
        try {
            f = Float.parseFloat(latitudeString);
        } catch (Exception e) {
        }
        return f;
    }

    public boolean setUserLongitude(String userLongitude) {
        return mPref.edit().putString(PreferenceName.USER_LONGITUDE.getKey(), userLongitude)
                .commit();
    }

    public String getUserLongitude() {
        return mPref.getString(PreferenceName.USER_LONGITUDE.getKey(), null);
    }

    public float getUserLongitudeFloat() {
        // A missing or non-numeric longitude becomes 0f, like the other coordinate getters.
        String longitudeString = mPref.getString(PreferenceName.USER_LONGITUDE.getKey(), null);
        float f = 0;
        try {
            f = Float.parseFloat(longitudeString);
        } catch (Exception e) {
        }
        return f;
    }

    public DateTime getUserUpdatedAt() {
        // Parse failures are caught and yield null, as in the partner timestamp getters.
        String dtString = mPref.getString(PreferenceName.USER_UPDATED_AT.getKey(), null);
        if (dtString != null) {
            try {
                return new DateTime(dtString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean setUserUpdatedAt(DateTime dt) {
        // dt must be non-null.
        return mPref.edit().putString(PreferenceName.USER_UPDATED_AT.getKey(), dt.toString())
                .commit();
    }

    public boolean setUserShowBatteryLife(boolean showBatteryLife) {
        return mPref.edit().putBoolean(PreferenceName.SHOW_BATTERY_LIFE.getKey(), showBatteryLife)
                .commit();
    }

    public boolean getUserShowBatteryLife() {
        // Defaults to true, so a user who never changed the setting is treated as showing battery
        // life.
        return mPref.getBoolean(PreferenceName.SHOW_BATTERY_LIFE.getKey(), true);
    }

    public boolean setUserShareLocation(boolean shareLocation) {
        return mPref.edit().putBoolean(PreferenceName.SHARE_LOCATION.getKey(), shareLocation).commit();
    }

    public boolean getUserShareLocation() {
        // Defaults to true, so location sharing counts as on until it is explicitly turned off.
        return mPref.getBoolean(PreferenceName.SHARE_LOCATION.getKey(), true);
    }

    public boolean setState(String state) {
        return mPref.edit().putString(PreferenceName.STATE.getKey(), state).commit();
    }

    public String getState() {
        // Falls back to the string inactive when no state has been stored, for example right after
        // clearAllCache.
        return mPref.getString(PreferenceName.STATE.getKey(), "inactive");
    }

    public boolean isSignedIn() {
        // Signed-in status depends only on whether an auth token is stored. setUserData writes it,
        // and clearAllCache removes it.
        return getAuthToken() != null;
    }

    public String getAuthToken() {
        return mPref.getString(PreferenceName.AUTH_TOKEN.getKey(), null);
    }

    public boolean setAuthToken(String authToken) {
        return mPref.edit().putString(PreferenceName.AUTH_TOKEN.getKey(), authToken).commit();
    }

    public String getLastLoginEmail() {
        // This is the one stored value that clearAllCache writes back after wiping preferences.
        return mPref.getString(PreferenceName.LAST_LOGIN_EMAIL.getKey(), null);
    }

    /**
     * Copies a user returned by the server into preferences. A null user is ignored. Any exception
     * is logged and stops the copy, so fields written before the failure stay written and later
     * ones are skipped.
     */
    public void setUserData(LBUser user) {
        if (user != null) {
            try {
                LBLog.v(TAG, "[USER] user.getId()=" + user.getId());
                // Only whether a token is present is logged, never the token itself.
                LBLog.v(TAG, "[USER] user.getAuthenticationToken() present="
                        + (user.getAuthenticationToken() != null));
                LBLog.v(TAG, "[USER] user.getName()=" + user.getName());
                LBLog.v(TAG, "[USER] user.getPartnerNickname()="
                        + user.getPartnerNickname());
                LBLog.v(TAG, "[USER] user.getEmail()=" + user.getEmail());
                LBLog.v(TAG, "[USER] user.getPartnerEmail()="
                        + user.getPartnerEmail());
                LBLog.v(TAG, "[USER] user.getRemindMoment()="
                        + user.getRemindMoment());
                if (user.getLanguage() != null) {
                    LBLog.v(TAG, "[USER] user.getLanguage()="
                            + user.getLanguage());
                }

                if (user.getStatusPhoto() != null) {
                    LBLog.v(TAG, "[USER] user.getStatusPhoto().getThumbnailUrl()="
                            + user.getStatusPhoto().getThumbnailUrl());
                }

                LBLog.v(TAG, "[USER] user.getBirthdate()="
                        + user.getBirthdate());
                LBLog.v(TAG, "[USER] user.getMood()=" + user.getMood());
                LBLog.v(TAG, "[USER] user.getStatus()=" + user.getStatus());
                LBLog.v(TAG, "[USER] user.getPublicImageUrl()="
                        + user.getPublicImageUrl());
                LBLog.v(TAG, "[USER] user.getPublicCoverUrl()="
                        + user.getPublicCoverUrl());
                LBLog.v(TAG, "[USER] user.getPublicKey()="
                        + user.getPublicKey());

                // Writes begin after all the logging, so a failure while logging leaves every
                // preference unchanged.
                setUserId(user.getId());
                // The token is overwritten only when the response carries one. A user object
                // without a token keeps the existing session signed in.
                if (user.getAuthenticationToken() != null) {
                    setAuthToken(user.getAuthenticationToken());
                }
                // Name, partner nickname, both emails, gender and the reminder flag are written
                // unconditionally. A null name or email therefore removes the stored value.
                setName(user.getName());
                setPartnerName(user.getPartnerNickname());
                setEmail(user.getEmail());
                setPartnerEmail(user.getPartnerEmail());
                setUserMale(user.isMale());
                setUserRemindMoment(user.getRemindMoment());

                // The remaining fields are written only when present, so a null from the server
                // keeps whatever was stored before.
                if (user.getLanguage() != null) {
                    setUserLanguage(user.getLanguage());
                }

                if (user.getStatusPhoto() != null) {
                    setUserStatusPhotoThumnailUrl(user.getStatusPhoto().getThumbnailUrl());
                }

                // The group goes through setGroup, which copies its id, cover URL, secret key and
                // deactivation data.
                if (user.getGroup() != null) {
                    setGroup(user.getGroup());
                }
                if (user.getCountry() != null) {
                    setUserCountry(user.getCountry());
                }

                if (user.getBirthdate() != null) {
                    setUserBirthdate(user.getBirthdate());
                }

                if (user.getRelationshipStatus() != null) {
                    setUserRelationshipStatus(user.getRelationshipStatus());
                }

                if (user.getTimeZone() != null) {
                    setUserTimeZone(user.getTimeZone());
                }

                if (user.getMood() != null) {
                    setUserMood(user.getMood());
                }

                if (user.getStatus() != null) {
                    setUserStatus(user.getStatus());
                }
                if (user.getPublicCoverUrl() != null) {
                    setUserPublicCoverUrl(user.getPublicCoverUrl());
                }
                if (user.getPublicImageUrl() != null) {
                    setUserPublicImageUrl(user.getPublicImageUrl());
                }
                if (user.getPublicKey() != null) {
                    setUserPublicKey(user.getPublicKey());
                }

            } catch (Exception e) {
                LBLog.e(TAG, "setUserData", e);
            }
        }
    }

    /**
     * Copies a partner profile into preferences. A null partner is ignored, and an exception is
     * logged and leaves the fields written so far in place.
     */
    public void setPartnerData(LBUser partner) {
        if (partner != null) {
            try {
                LBLog.v(TAG, "[PARTNER] partner.getId()=" + partner.getId());
                LBLog.v(TAG, "[PARTNER] partner.isMale()=" + partner.isMale());
                LBLog.v(TAG, "[PARTNER] partner.getName()=" + partner.getName());
                LBLog.v(TAG, "[PARTNER] partner.getEmail()=" + partner.getEmail());
                LBLog.v(TAG, "[PARTNER] partner.getMood()=" + partner.getMood());
                LBLog.v(TAG, "[PARTNER] partner.getStatus()=" + partner.getStatus());
                LBLog.v(TAG, "[PARTNER] partner.getBirthdate()=" + partner.getBirthdate());
                LBLog.v(TAG, "[PARTNER] partner.getPublicCoverUrl()="
                        + partner.getPublicCoverUrl());
                LBLog.v(TAG, "[PARTNER] partner.getPublicImageUrl()="
                        + partner.getPublicImageUrl());

                if (partner.getStatusPhoto() != null) {
                    LBLog.v(TAG, "[PARTNER] partner.getStatusPhoto().getThumbnailUrl()=" +
                            partner.getStatusPhoto().getThumbnailUrl());
                }

                // The core partner fields are written unconditionally. A null name, email, mood,
                // status or birthdate removes the stored value.
                setPartnerId(partner.getId());
                setPartnerMale(partner.isMale());
                setPartnerName(partner.getName());
                setPartnerEmail(partner.getEmail());
                setPartnerMood(partner.getMood());
                setPartnerStatus(partner.getStatus());
                setPartnerBirthDate(partner.getBirthdate());

                // Image, cover and status-photo URLs are written only when non-null, so an earlier
                // value survives a response that omits them.
                if (partner.getPublicImageUrl() != null) {
                    setPartnerPublicImageUrl(partner.getPublicImageUrl());
                }
                if (partner.getPublicCoverUrl() != null) {
                    setPartnerPublicCoverUrl(partner.getPublicCoverUrl());
                }
                if (partner.getStatusPhoto() != null) {
                    setPartnerStatusPhotoThumnailUrl(partner.getStatusPhoto().getThumbnailUrl());
                }

            } catch (Exception e) {
                LBLog.e(TAG, "setPartnerData", e);
            }
        }
    }

    /**
     * Undoes setPartnerData. Storing partner id 0 makes isPartnerConnected return false, and every
     * null string removes its key. The male flag is written as true rather than removed.
     */
    public void clearPartnerData() {
        setPartnerId(0);
        setPartnerMale(true);
        setPartnerName(null);
        setPartnerEmail(null);
        setPartnerMood(null);
        setPartnerStatus(null);
        setPartnerBirthDate(null);
        setPartnerPublicImageUrl(null);
        setPartnerPublicCoverUrl(null);
        setPartnerStatusPhotoThumnailUrl(null);
    }

    public boolean setDeviceToken(String deviceToken) {
        // Stores a device token under its own key, separate from the GCM registration id that
        // clearAllCache checks.
        return mPref.edit().putString(PreferenceName.DEVICE_TOKEN.getKey(), deviceToken).commit();
    }

    public String getDeviceToken() {
        return mPref.getString(PreferenceName.DEVICE_TOKEN.getKey(), null);
    }

    public boolean setApiVersion(String apiVersion) {
        return mPref.edit().putString(PreferenceName.API_VERSION.getKey(), apiVersion).commit();
    }

    public String getApiVersion() {
        return mPref.getString(PreferenceName.API_VERSION.getKey(), null);
    }

    /**
     * Copies selected group data into preferences, with any exception logged. A null group throws
     * on the first log line, so nothing is written in that case.
     */
    public void setGroup(LBGroup group) {

        try {
            LBLog.v(TAG, "[GROUP] getGroupId()=" + group.getId());
            LBLog.v(TAG, "[GROUP] getAnniversary()=" + group.getAnniversary());
            LBLog.v(TAG, "[GROUP] getPhotosCount()=" + group.getPhotosCount());
            LBLog.v(TAG, "[GROUP] getMemosCount()=" + group.getMemosCount());
            LBLog.v(TAG, "[GROUP] getDatesCount()=" + group.getDatesCount());
            LBLog.v(TAG, "[GROUP] getCoverPhotoUrl()=" + group.getImageURL());
            // Only whether a secret key is present is logged, not its value.
            LBLog.v(TAG, "[GROUP] getSecretKey() present=" + (group.getSecretKey() != null));
            LBLog.v(TAG, "[GROUP] getDeactivatedAt()=" + group.getDeactivatedAt());
            LBLog.v(TAG, "[GROUP] getDeactivatedBy()=" + group.getDeactivatedBy());

            // Only the id, cover URL, secret key and deactivation data are stored here.
            // Anniversary and the content counts are logged but must be saved through their own
            // setters.
            setGroupId(group.getId());
            setCoverPhotoUrl(group.getImageURL());
            setSecretKey(group.getSecretKey());
            setDeactivatedAt(group.getDeactivatedAt());
            setDeactivatedBy(group.getDeactivatedBy());

        } catch (Exception e) {
            LBLog.e(TAG, "setGroup", e);
        }
    }

    public boolean setGroupId(int group_id) {
        // The group id is stored as an int. getGroupId returns 0 when none has been saved.
        return mPref.edit().putInt(PreferenceName.GROUP_ID.getKey(), group_id).commit();
    }

    public int getGroupId() {
        return mPref.getInt(PreferenceName.GROUP_ID.getKey(), 0);
    }

    public DateTime getAnniversary() {
        // Returns null when no anniversary is stored. A malformed stored value throws from the
        // DateTime constructor.
        String temp = mPref.getString(PreferenceName.ANNIVERSARY.getKey(), null);
        return temp != null ? new DateTime(temp) : null;
    }

    public boolean setAnniversary(DateTime anniversaryDateTime) {
        return mPref
                .edit()
                .putString(PreferenceName.ANNIVERSARY.getKey(),
                        anniversaryDateTime == null ? null : anniversaryDateTime
                                .toString()).commit();
    }

    public boolean setDatesCount(int count) {
        // Content counts are stored as ints, and each getter below returns 0 when its key is
        // absent.
        return mPref.edit().putInt(PreferenceName.DATE_COUNT.getKey(), count).commit();
    }

    public boolean setPhotosCount(int count) {
        return mPref.edit().putInt(PreferenceName.PHOTO_COUNT.getKey(), count).commit();
    }

    public boolean setMemosCount(int count) {
        return mPref.edit().putInt(PreferenceName.MEMO_COUNT.getKey(), count).commit();
    }

    public boolean setCountDownCount(int count) {
        return mPref.edit().putInt(PreferenceName.COUNTDOWN_COUNT.getKey(), count).commit();
    }

    public int getPhotosCount() {
        return mPref.getInt(PreferenceName.PHOTO_COUNT.getKey(), 0);
    }

    public int getMemosCount() {
        return mPref.getInt(PreferenceName.MEMO_COUNT.getKey(), 0);
    }

    public int getDatesCount() {
        return mPref.getInt(PreferenceName.DATE_COUNT.getKey(), 0);
    }

    public int getCountDownCount() {
        return mPref.getInt(PreferenceName.COUNTDOWN_COUNT.getKey(), 0);
    }

    public boolean setCoverPhotoUrl(String coverPhotoUrl) {
        // setGroup writes the group's image URL here.
        return mPref.edit().putString(PreferenceName.COVER_PHOTO_URL.getKey(), coverPhotoUrl).commit();
    }

    public String getCoverPhotoUrl() {
        return mPref.getString(PreferenceName.COVER_PHOTO_URL.getKey(), null);
    }

    public String getSecretKey() {
        // setGroup writes the group's secret key here. A null key removes the stored one.
        return mPref.getString(PreferenceName.SECRET_KEY.getKey(), null);
    }

    public boolean setSecretKey(String key) {
        return mPref.edit().putString(PreferenceName.SECRET_KEY.getKey(), key).commit();
    }

    public boolean setDeactivatedBy(int id) {
        // The id is stored as decimal text, not as an int.
        return mPref.edit().putString(PreferenceName.DEACTIVATED_BY.getKey(), String.valueOf(id)).commit();
    }

    public int getDeactivatedBy() {
        // Parses the text written by setDeactivatedBy. It returns 0 when nothing is stored; for
        // example, after setDeactivatedBy(7) it returns 7.
        String temp = mPref.getString(PreferenceName.DEACTIVATED_BY.getKey(), null);
        int deactivatedBy = 0;
        if (temp != null) {
            deactivatedBy = Integer.valueOf(temp);
        }
        return deactivatedBy;
    }

    public boolean setDeactivatedAt(DateTime deactivatedAt) {
        // A null time removes the key. Otherwise the ISO text from toString is stored.
        return mPref.edit().putString(PreferenceName.DEACTIVATED_AT.getKey(), deactivatedAt == null ? null
                : deactivatedAt.toString()).commit();
    }

    public DateTime getDeactivatedAt() {
        // Returns null when no deactivation time is stored.
        String temp = mPref.getString(PreferenceName.DEACTIVATED_AT.getKey(), null);
        return temp != null ? new DateTime(temp) : null;
    }

    public boolean setInitializedAt(DateTime deactivatedAt) {
        // Stored like the deactivation time: ISO text, with null removing the key.
        return mPref.edit().putString(PreferenceName.INITIALIZED_AT.getKey(), deactivatedAt == null ? null
                : deactivatedAt.toString()).commit();
    }

    public DateTime getInitializedAt() {
        String temp = mPref.getString(PreferenceName.INITIALIZED_AT.getKey(), null);
        return temp != null ? new DateTime(temp) : null;
    }

    public String getGCMRegistrationId() {
        // clearAllCache unregisters from GCM only when this returns non-null.
        return mPref.getString(PreferenceName.GCM_REGISTRATION_ID.getKey(), null);
    }

    public boolean setGCMRegistrationId(String id) {
        return mPref.edit().putString(PreferenceName.GCM_REGISTRATION_ID.getKey(), id).commit();
    }

    public boolean setUserDataLoaded(boolean flag) {
        // Defaults to false, and clearAllCache resets it to false by removing the key.
        return mPref.edit().putBoolean(PreferenceName.IS_USER_DATA_LOADED.getKey(), flag).commit();
    }

    public boolean isUserDataLoaded() {
        return mPref.getBoolean(PreferenceName.IS_USER_DATA_LOADED.getKey(), false);
    }

    public boolean getShouldUpdateUserStatus() {
        // In-memory flag, false when the process starts, set by
        // setStateForApplicationDidBecomeActive.
        return shouldUpdateUserStatus;
    }

    public void setShouldUpdateUserStatus(boolean shouldUpdateUserStatus) {
        this.shouldUpdateUserStatus = shouldUpdateUserStatus;
    }

    public LBMomentsAdapter getMomentsAdapter() {
        return momentsAdapter;
    }

    public void setMomentsAdapter(LBMomentsAdapter momentsAdapter) {
        this.momentsAdapter = momentsAdapter;
    }

    public List<LBStickerSet> getStickerSets() {
        return stickerSets;
    }

    public void setStickerSets(List<LBStickerSet> stickerSets) {
        this.stickerSets = stickerSets;
    }

    /**
     * Saves the tab list as one serialized string. A null list is ignored. The list must be
     * Serializable, such as an ArrayList; a failed cast or serialization is logged and nothing is
     * written.
     */
    public void saveEmoticonTabList(List<LBEmoticon> emoticonList) {
        if (emoticonList != null) {

            try {
                LBLog.v(TAG, "Saving emoticon tab list...");
                mPref.edit()
                        .putString(PreferenceName.EMOTICON_TAB_LIST.getKey(),
                                ObjectSerializer.serialize((Serializable) emoticonList))
                        .commit();

            } catch (Exception e) {
                LBLog.e(TAG, "saveEmoticonTabList", e);
            }
        }
    }

    /**
     * Builds the emoticon tab adapter on first use from the saved tab list and caches it. On any
     * exception it logs the error and returns the current field, which is null if the adapter was
     * never built.
     */
    public EmoticonTabAdapter getEmoticonTabAdapter() {

        try {
            if (emoticonTabAdapter == null) {
                // When no list has been saved, the default argument is a serialized empty
                // ArrayList, so deserialization still yields an empty list rather than null. The
                // result is cast to ArrayList, so a stored list of another type throws and is
                // logged.
                List<LBEmoticon> emoticonList = (ArrayList<LBEmoticon>) ObjectSerializer
                        .deserialize(mPref.getString(PreferenceName.EMOTICON_TAB_LIST.getKey(),
                                ObjectSerializer.serialize(new ArrayList<LBEmoticon>())));

                // An empty list gets four default tabs in fixed order: recently used, text emoji,
                // and the two default text emoticon tabs. These defaults are not saved back to
                // preferences here.
                if (emoticonList.size() == 0) {
                    LBLog.v(TAG, "Emoticon Tab List is empty, generating default tab list...");
                    emoticonList.add(LBEmoticonHelper.getRecentlyUsedEmotion());
                    emoticonList.add(LBEmoticonHelper.getTextEmoji());
                    emoticonList.add(LBEmoticonHelper.getDefaultTextEmoticon());
                    emoticonList.add(LBEmoticonHelper.getDefaultTextEmoticon2());

                } else {
                    LBLog.v(TAG, "Loading emoticon tab list from data emoticonList.size() =" +
                            emoticonList.size());

                }

                // The adapter is cached, so later calls skip deserialization until clearAllCache
                // or setEmoticonTabAdapter clears it.
                emoticonTabAdapter = new EmoticonTabAdapter(this, 0, emoticonList);
            }
        } catch (Exception e) {
            LBLog.e(TAG, "getEmoticonTabAdapter", e);
        }

        return emoticonTabAdapter;
    }

    public void setEmoticonTabAdapter(EmoticonTabAdapter emoticonTabAdapter) {
        this.emoticonTabAdapter = emoticonTabAdapter;
    }

    public boolean setUserStatusPhotoThumnailUrl(String thumbnailUrl) {
        // setUserData writes the status photo thumbnail here only when the user has a status
        // photo.
        return mPref.edit().putString(PreferenceName.USER_STATUS_PHOTO_THUMBNAIL.getKey(), thumbnailUrl).commit();
    }

    public String getUserStatusPhotoThumnailUrl() {
        return mPref.getString(PreferenceName.USER_STATUS_PHOTO_THUMBNAIL.getKey(), null);
    }

    public boolean setPartnerStatusPhotoThumnailUrl(String thumbnailUrl) {
        // setPartnerData fills this key, and clearPartnerData removes it by writing null.
        return mPref.edit().putString(PreferenceName.PARTNER_STATUS_PHOTO_THUMBNAIL.getKey(), thumbnailUrl).commit();
    }

    public String getPartnerStatusPhotoThumnailUrl() {
        return mPref.getString(PreferenceName.PARTNER_STATUS_PHOTO_THUMBNAIL.getKey(), null);
    }

    public LBMainActivity.LBPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void setPagerAdapter(LBMainActivity.LBPagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    public MemoAdapter getMemoAdapter() {
        return memoAdapter;
    }

    public void setMemoAdapter(MemoAdapter memoAdapter) {
        this.memoAdapter = memoAdapter;
    }

    public DateAdapter getDateAdapter() {
        return dateAdapter;
    }

    public void setDateAdapter(DateAdapter dateAdapter) {
        this.dateAdapter = dateAdapter;
    }

    public LBAlbumAdapter getMainAlbumAdapter() {
        return mainAlbumAdapter;
    }

    public void setMainAlbumAdapter(LBAlbumAdapter mainAlbumAdapter) {
        this.mainAlbumAdapter = mainAlbumAdapter;
    }

    public LBAlbumAdapter getAlbumAdapter() {
        return albumAdapter;
    }

    public void setAlbumAdapter(LBAlbumAdapter albumAdapter) {
        this.albumAdapter = albumAdapter;
    }

    public PhotoAdapter getPhotoAdapter() {
        return photoAdapter;
    }

    public void setPhotoAdapter(PhotoAdapter photoAdapter) {
        this.photoAdapter = photoAdapter;
    }

    public PhotoViewPagerAdapter getPhotoViewPagerAdapter() {
        return photoViewPagerAdapter;
    }

    public void setPhotoViewPagerAdapter(PhotoViewPagerAdapter photoViewPagerAdapter) {
        this.photoViewPagerAdapter = photoViewPagerAdapter;
    }

    public PhotoMomentListAdapter getPhotoMomentListAdapter() {
        return photoMomentListAdapter;
    }

    public void setPhotoMomentListAdapter(PhotoMomentListAdapter photoMomentListAdapter) {
        this.photoMomentListAdapter = photoMomentListAdapter;
    }

    public LBListAdapter getLbListAdapter() {
        return lbListAdapter;
    }

    public void setLbListAdapter(LBListAdapter lbListAdapter) {
        this.lbListAdapter = lbListAdapter;
    }

    public LBListItemAdapter getLbListItemAdapter() {
        return lbListItemAdapter;
    }

    public void setLbListItemAdapter(LBListItemAdapter lbListItemAdapter) {
        this.lbListItemAdapter = lbListItemAdapter;
    }

    /**
     * Returns the cached comment list for a type and key, or null when none was stored. The map is
     * created on the first call after startup or clearAllCache.
     */
    public List<Comment> getCommentList(String type, String key) {
        if (commentListHashMap == null) {
            this.commentListHashMap = new HashMap<String, List<Comment>>();
        }
        // The map key is the plain concatenation of the two strings, so type "memo" with key "12"
        // looks up "memo12". Pairs whose concatenations match, such as ("a","bc") and ("ab","c"),
        // share one entry.
        return commentListHashMap.get(type + key);
    }

    /**
     * Uses the same concatenated key as getCommentList. It expects the map to exist already, which
     * only getCommentList ensures after startup or clearAllCache.
     */
    public void setCommentList(String type, String key, List<Comment> list) {
        commentListHashMap.put(type + key, list);
    }

    public LBCountDownAdapter getCountdownAdapter() {
        return countdownAdapter;
    }

    public void setCountdownAdapter(LBCountDownAdapter countdownAdapter) {
        this.countdownAdapter = countdownAdapter;
    }

    public CouponAdapter getCouponAdapter() {
        return couponAdapter;
    }

    public void setCouponAdapter(CouponAdapter couponAdapter) {
        this.couponAdapter = couponAdapter;
    }

    public LBNotificationAdapter getNotificationAdapter() {
        return notificationAdapter;
    }

    public void setNotificationAdapter(LBNotificationAdapter notificationAdapter) {
        this.notificationAdapter = notificationAdapter;
    }

    public boolean setUnreadActivitiesNumber(int number) {
        // Negative counts are stored as 0, so -3 becomes 0 and 5 stays 5.
        int unreadActivities = (number < 0 ? 0 : (number));
        return mPref.edit().putInt(PreferenceName.UNREAD_ACTIVITIES.getKey(), unreadActivities).commit();
    }

    public int getUnreadActivitiesNumber() {
        return mPref.getInt(PreferenceName.UNREAD_ACTIVITIES.getKey(), 0);
    }

    public boolean isResetTimelineAdapter() {
        return resetTimelineAdapter;
    }

    public void setResetTimelineAdapter(boolean resetTimelineAdapter) {
        this.resetTimelineAdapter = resetTimelineAdapter;
    }

    public boolean setFlipProfilePhoto(boolean flip) {
        return mPref.edit().putBoolean(
                PreferenceName.FLIP_PROFILE_PHOTO.getKey(),
                flip).commit();
    }

    public boolean getFlipProfilePhoto() {
        return mPref.getBoolean(PreferenceName.FLIP_PROFILE_PHOTO.getKey(), false);
    }

    public boolean setUnreadMessagesNumber(int number) {
        // Unlike the unread activities count, this value is stored as given, with no clamping.
        return mPref.edit().putInt(PreferenceName.UNREAD_MESSAGES.getKey(), number).commit();
    }

    public int getUnreadMessagesNumber() {
        return mPref.getInt(PreferenceName.UNREAD_MESSAGES.getKey(), 0);
    }

    public boolean setServerDateTimeOffset(long offset) {
        // Stored as a long. The getter returns 0 when no offset has been saved.
        return mPref.edit().putLong(PreferenceName.SERVER_DATETIME_OFFSET.getKey(), offset).commit();
    }

    public long getServerDateTimeOffset() {
        return mPref.getLong(PreferenceName.SERVER_DATETIME_OFFSET.getKey(), 0);
    }

    public String getDefaultSticker() {
        // Returns null until a default sticker key has been stored.
        return mPref.getString(PreferenceName.DEFAULT_EMOTICON.getKey(), null);
    }

    public boolean setDefaultSticker(String key) {
        return mPref.edit().putString(PreferenceName.DEFAULT_EMOTICON.getKey(), key).commit();
    }

    public boolean hasInvitationByMe() {
        // Both invitation flags default to false when absent, including after clearAllCache.
        return mPref.getBoolean(PreferenceName.HAS_INVITATION_BY_ME.getKey(), false);
    }

    public boolean setHasInvitationByMe(boolean hasInvitationByMe) {
        return mPref.edit().putBoolean(PreferenceName.HAS_INVITATION_BY_ME.getKey(), hasInvitationByMe)
                .commit();
    }

    public boolean hasInvitationsForMe() {
        return mPref.getBoolean(PreferenceName.HAS_INVITATIONS_FOR_ME.getKey(), false);
    }

    public boolean setHasInvitationsForMe(boolean hasInvitationsForMe) {
        return mPref.edit().putBoolean(PreferenceName.HAS_INVITATIONS_FOR_ME.getKey(), hasInvitationsForMe)
                .commit();
    }

    public int getHeightUnits() {
        // Unit choices are stored as int codes, and every unit getter returns 0 when its key is
        // absent. Temperature and distance read their own _V2 keys.
        return mPref.getInt(PreferenceName.HEIGHT_UNIT.getKey(), 0);
    }

    public Boolean setHeightUnits(int heightUnits) {
        return mPref.edit().putInt(PreferenceName.HEIGHT_UNIT.getKey(), heightUnits).commit();
    }

    public int getWeightUnits() {
        return mPref.getInt(PreferenceName.WEIGHT_UNIT.getKey(), 0);
    }

    public Boolean setWeightUnits(int weightUnits) {
        return mPref.edit().putInt(PreferenceName.WEIGHT_UNIT.getKey(), weightUnits).commit();
    }

    public int getTemperatureUnits() {
        return mPref.getInt(PreferenceName.TEMPERATURE_UNIT_V2.getKey(), 0);
    }

    public Boolean setTemperatureUnits(int temperatureUnits) {
        return mPref.edit().putInt(PreferenceName.TEMPERATURE_UNIT_V2.getKey(), temperatureUnits).commit();
    }

    public int getDistanceUnits() {
        return mPref.getInt(PreferenceName.DISTANCE_UNIT_V2.getKey(), 0);
    }

    public Boolean setDistanceUnits(int distanceUnits) {
        return mPref.edit().putInt(PreferenceName.DISTANCE_UNIT_V2.getKey(), distanceUnits).commit();
    }

    public String getMigmeAccessToken() {
        // Held in memory only, so it is null after a process restart, and clearAllCache does not
        // clear it.
        return migmeAccessToken;
    }

    public void setMigmeAccessToken(String migmeAccessToken) {
        this.migmeAccessToken = migmeAccessToken;
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. Hits are dispatched
     * locally every 1800 seconds, that is every 30 minutes, and the tracker is configured from the
     * global_tracker xml.
     */
    synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics
                    .getInstance(this);
            ga.setLocalDispatchPeriod(1800);
            mTracker = ga.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Creates a new Timer, since a cancelled one cannot be reused, and schedules a task that sets
     * wasInBackground to true after MAX_ACTIVITY_TRANSITION_TIME_MS. The task runs on the Timer's
     * background thread.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                LBApplication.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels the pending task and its Timer, then sets wasInBackground to false. When called
     * within 5000 ms of the last start, the task never runs.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        this.wasInBackground = false;
    }

    public void setStateForApplicationDidBecomeActive() {
        // Only the in-memory status-update flag is raised. Whatever code reads
        // getShouldUpdateUserStatus acts on it.
        setShouldUpdateUserStatus(true);
    }

    public int getUserMode() {
        // The mode is stored as decimal text under a dashboard key and parsed back. It is 0 when
        // absent; for example, setUserMode(2) makes this return 2.
        String userMode = mPref.getString(DashboardPreferenceName.MODE.getKey(), null);
        return userMode != null ? Integer.valueOf(userMode) : 0;
    }

    public boolean setUserMode(int userMode) {
        return mPref.edit().putString(DashboardPreferenceName.MODE.getKey(), String.valueOf(userMode)).commit();

    }

    public ArrayList<LBInvitation> getInvitations() {
        // Returns null until setInvitations stores a list. The list is held in memory only.
        return mLBInvitations;
    }

    public void setInvitations(ArrayList<LBInvitation> invitations) {
        mLBInvitations = invitations;
    }

    public String getRingtone() {
        // Falls back to the name bubble when no ringtone has been chosen.
        return mPref.getString(PreferenceName.NOTIFICATION_RINGTONE.getKey(), "bubble");
    }

    public boolean setRingtone(String ringtone) {
        return mPref.edit().putString(PreferenceName.NOTIFICATION_RINGTONE.getKey(), ringtone).commit();
    }

    public Boolean getSavePhotoToLocal() {
        // Defaults to false, so photos are not saved locally unless the flag is set.
        return mPref.getBoolean(PreferenceName.SAVE_PHOTO_TO_LOCAL.getKey(), false);
    }

    public boolean setSavePhotoToLocal(Boolean flag) {
        // The Boolean argument is unboxed by putBoolean.
        return mPref.edit().putBoolean(PreferenceName.SAVE_PHOTO_TO_LOCAL.getKey(), flag).commit();
    }

    public List<LBGroup> getArchiveGroups() {
        // Archived groups, like the current group, are held in memory and stay null until set.
        return mArchiveGroups;
    }

    public void setCurrentGroup(LBGroup group) {
        mCurrentGroup = group;
    }

    public LBGroup getCurrentGroup() {
        return mCurrentGroup;
    }

    public void setArchiveGroups(List<LBGroup> groups) {
        mArchiveGroups = groups;
    }

    public Boolean getShowNotesTutorial() {
        // Every tutorial flag defaults to true when absent, and clearAllCache writes true for all
        // of them except the new-icon one, which it also sets to true.
        return mPref.getBoolean(PreferenceName.SHOW_NOTES_TUTORIAL.getKey(), true);
    }

    public boolean setShowNotesTutorial(Boolean flag) {
        // The flag is unboxed when stored.
        return mPref.edit().putBoolean(PreferenceName.SHOW_NOTES_TUTORIAL.getKey(), flag).commit();
    }

    public Boolean getShowUserProfileTutorial() {
        return mPref.getBoolean(PreferenceName.SHOW_USER_PROFILE_TUTORIAL.getKey(), true);
    }

    public boolean setShowUserProfileTutorial(Boolean flag) {
        return mPref.edit().putBoolean(PreferenceName.SHOW_USER_PROFILE_TUTORIAL.getKey(), flag).commit();
    }

    public Boolean getShowModeTutorial() {
        return mPref.getBoolean(PreferenceName.SHOW_MODE_TUTORIAL.getKey(), true);
    }

    public boolean setShowModeTutorial(Boolean flag) {
        return mPref.edit().putBoolean(PreferenceName.SHOW_MODE_TUTORIAL.getKey(), flag).commit();
    }

    public Boolean getShowPartnerProfileTutorial() {
        return mPref.getBoolean(PreferenceName.SHOW_PARTNER_PROFILE_TUTORIAL.getKey(), true);
    }

    public boolean setShowPartnerProfileTutorial(Boolean flag) {
        return mPref.edit().putBoolean(PreferenceName.SHOW_PARTNER_PROFILE_TUTORIAL.getKey(), flag).commit();
    }

    public Boolean getShowNewIconInDashboard() {
        // The dashboard new-icon flag defaults to true, like the tutorial flags.
        return mPref.getBoolean(PreferenceName.SHOW_NEW_ICON_IN_DASHBOARD.getKey(), true);
    }

    public boolean setShowNewIconInDashboard(Boolean flag) {
        return mPref.edit().putBoolean(PreferenceName.SHOW_NEW_ICON_IN_DASHBOARD.getKey(), flag).commit();
    }

}
