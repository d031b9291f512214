/*
 * Holds the shared constants for the game's common Android code, all static final: server base
 * URLs, preference file and key names, update-flow codes, negative status codes with matching
 * strings, tracking event labels, and experiment and runtime keys. Only the server URLs are
 * computed. Each one reads the crossy.server system property once, when the class is first
 * initialized, so setting the property after that does not change them.
 */
package in.mellavo.common;

public class PSConstants {
    public static final String TAG = "GameStudio";
    /**
     * The system property "crossy.server" (scheme, host and port) replaces each server's own, so
     * that a run can point the game at a server on this machine.
     */
    public static final String TRACKING_SERVER = System.getProperty("crossy.server", "https://track.studio.example") + "/tracking/rest";
    /**
     * Staging and production read the same property, so once it is set both login URLs are
     * identical: a value S makes each one S + "/login/rest".
     */
    public static final String LOGIN_SERVER_STAGING = System.getProperty("crossy.server", "https://staging.studio.example") + "/login/rest";
    public static final String LOGIN_SERVER = System.getProperty("crossy.server", "https://prod.studio.example") + "/login/rest";
    /**
     * This is a plain literal, so the crossy.server override leaves it unchanged.
     */
    public static final String GRAPH_API_BASE = "https://graph.facebook.com";

    /**
     * The override replaces the whole default, explicit port included. This URL ends in a bare
     * slash rather than a REST path, so a value S yields S + "/".
     */
    public static final String AD_INTEL_SERVER = System.getProperty("crossy.server", "https://adintel.example:2096") + "/";
    public static final String AD_INTELLIGENCE_FILE = "ad_intelligence.json";

    // Update flow types
    public static final String HARD_UPDATE_FLOW = "2";
    /**
     * Update flows are the strings "0", "1" and "2", from none to hard. Compare them with equals,
     * not by parsing or ordering them as numbers.
     */
    public static final String SOFT_UPDATE_FLOW = "1";
    public static final String NO_UPDATE_FLOW = "0";

    /**
     * 24 * 60 * 60 = 86400, which is one day when counted in seconds.
     */
    public static final int FRIENDS_FETCH_INTERVAL = 24 * 60 * 60;
    /**
     * Each of the four negative codes, -1 to -4, has a string twin below in the same order, e.g.
     * NO_FB_CONNECT (-2) with "no_fbconnect".
     */
    public static final int NOT_FOUND = -1;
    public static final int NO_FB_CONNECT = -2;
    public static final int NO_INVITABLE_FRIENDS = -3;
    public static final int NO_INVITE_IMAGE = -4;

    public static final String NOT_FOUND_STR = "not_defined";
    public static final String NO_FB_CONNECT_STR = "no_fbconnect";
    public static final String NO_INVITABLE_FRIENDS_STR = "no_invitable";
    public static final String NO_INVITE_IMAGE_STR = "no_image";

    public static final String BIG_IMAGE = "image_big";
    public static final String SMALL_IMAGE = "image_small";

    public static final String PREFS_NAME = "GamePrefs";
    /**
     * Starts with a dot, so when appended to a base name it keeps the separator, e.g. after
     * PREFS_NAME it gives "GamePrefs.serverTimePrefs".
     */
    public static final String SERVER_TIME_PREF_SUFFIX = ".serverTimePrefs";

    public static final String PREFS_LAST_SYNCED_SERVER_TIME = "last_synced_server_time";
    public static final String PREFS_LAST_SYNCED_ELAPSED_TIME = "last_synced_elapsed_time";

    public static final String PREFS_SMAATO_CONSENT = "IABConsent_CMP";
    public static final String PREFS_SMAATO_GDPR_APPLICABLE_KEY = "IABConsent_SubjectToGDPR";
    public static final String PREFS_SMAATO_CONSENT_PRESENT_KEY = "IABConsent_CMPPresent";

    public static final String PACKAGE_NAME = "in.mellavo.common";

    /**
     * If used as an activity request code, it has to stay distinct from PSLogin's 10001 and 10002,
     * since results are told apart by request code.
     */
    public static final int REQ_CODE_SPEECH_INPUT = 100;


    public static final int NETWORK_CHECK_INTERVAL = 5;
    /**
     * The tracking labels below are lowercase strings, and several differ from their constant
     * names, e.g. TRACK_LOAD_SUCCESS_FAIL is "load_s_fail" and TRACK_VIDEO_COMPLETE is
     * "video_completed". Search by value when matching logged events.
     */
    public static final String TRACK_RID = "rid";
    public static final String TRACK_AVAILABLE = "available";
    public static final String TRACK_NOT_AVAILABLE = "not_available";
    public static final String TRACK_ALARM = "alarm";

    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_CANCEL = "cancel";
    public static final String TRACK_VIEW_FAIL = "view_fail";

    public static final String TRACK_AD_TRACKING = "ad_tracking";
    public static final String TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative";
    public static final String TRACK_AD_TRACKING_MAX = "ad_tracking_max";

    public static final String TRACK_VIEW_ERROR = "view_error";

    public static final String TRACK_SUCCESS = "success";
    public static final String TRACK_START = "start";
    public static final String TRACK_HIDDEN = "hidden";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_LOAD = "load";
    public static final String TRACK_DIALOG = "dialog";
    public static final String TRACK_ERROR = "error";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_TRACKING_ID = "tracking_id";

    public static final String TRACK_W2E = "w2e";

    public static final String TRACK_FAIL = "fail";
    public static final String TRACK_INSTALL = "install";
    public static final String TRACK_PUZZLE_CLEAR = "puzzle_clear";
    public static final String TRACK_LEVEL_HIGH = "level_high";
    public static final String TRACK_LEVEL_START = "level_start";
    public static final String TRACK_LEVEL_END = "level_end";

    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_OFFERWALL = "offerwall";

    /**
     * TRACK_ORIGIN_MAX is ten times this value: 10000 × 10 = 100000.
     */
    public static final int TRACK_MOD_VAL = 10000;
    public static final int TRACK_ORIGIN_MAX = 100000;

    public static final String TRACK_DEVICE_ID = "device_id";
    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_LOAD_FAIL = "load_fail";

    public static final String TRACK_BANNER = "banner";
    public static final String TRACK_BANNER_UNIT_CHANGED = "banner_unit_changed";
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_REACT = "react";
    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_CRASH = "crash";
    public static final String TRACK_FIRST_LAUNCH = "first_launch";
    public static final String TRACK_ONLINE = "online";

    public static final String TRACK_CONSENT = "consent";
    public static final String TRACK_CONSENT_SDK = "consent_sdk";

    public static final String TRACK_MAX_MEDIATION = "max_mediation";
    public static final String TRACK_MAX_MEDIATION_SDK = "max_mediation_sdk";
    public static final String TRACK_MAX_MEDIATION_SDK_EXCEPTION = "max_mediation_sdk_exception";
    public static final String TRACK_HARD = "hard";
    public static final String TRACK_SOFT = "soft";
    public static final String TRACK_ROUNDED = "rounded";

    public static final String TRACK_BIDMACHINE = "bidmachine";

    public static final String TRACK_INSTALL_GROWTH = "install_growth";
    public static final String TRACK_INSTALL_SUCCESS = "install_success";
    public static final String TRACK_GOOGLE_INSTALL = "google_install";
    public static final String TRACK_UNKNOWN_DL = "unknown_dl";
    public static final String TRACK_PLAY_STORE_DL = "playstore_dl";

    public static final String TRACK_NOT_READY = "not_ready";

    public static final String TRACK_COUNTRY = "country";
    public static final String TRACK_DEVICE_MODEL = "device_model";
    public static final String TRACK_CPU_ARCH = "cpu_arch";
    public static final String TRACK_DEVICE_WIDTH = "device_width";
    public static final String TRACK_DEVICE_HEIGHT = "device_height";

    public static final String TRACK_UPDATE_CLICK = "update_click";
    public static final String TRACK_ANY = "any";
    public static final String TRACK_RESPONSE = "response";
    public static final String TRACK_MAX_ILRD = "max_ilrd";
    public static final String TRACK_ADMOB_ILRD = "admob_ilrd";
    public static final String TRACK_MOPUB_ILRD = "mopub_ilrd";
    public static final String TRACK_FIREBASE = "firebase";
    public static final String TRACK_FB_AMM_DATA = "fb_amm";
    /**
     * The value carries a "pii_" prefix that its constant name lacks.
     */
    public static final String TRACK_ADJUST_DEBUG = "pii_debug_adjust";
    public static final String TRACK_MINIMIZE = "minimize";
    public static final String TRACK_VIDEO_COMPLETE = "video_completed";

    public static final String TRACK_PRICE_FLOOR_INTERSTITIAL = "price_floor_interstitial";

    public static final String TRACK_SCREEN = "screen";
    public static final String TRACK_SCREEN_LOADED = "screen_loaded";

    public static final String TRACK_EXPIRED = "expired";
    public static final String TRACK_FORCE_UPDATE = "force_update";

    /**
     * Uses the same override as the other servers: a value S gives S + "/core_web/", with the
     * trailing slash kept.
     */
    public final static String PS_CORE_MISC_URL = System.getProperty("crossy.server", "https://web.studio.example") + "/core_web/";

    public static final String TRACK_GRANT_APPROVED = "grant_approved";
    public static final String TRACK_SESSION_SUCCESS = "session_success";

    /**
     * These experiment keys and the runtime keys further down share the "psci" prefix, and their
     * values are camelCase, unlike the tracking labels.
     */
    public static final String EXP_BID_MACHINE = "psciBidMachine";
    public static final String EXP_RENDER_RATE_INTERSTITIALS = "psciRenderRateInterstitials";

    /**
     * Variant numbers run from 0 to 3, with 0 named as the control.
     */
    public static final int EXP_VAR_CONTROL = 0;
    public static final int EXP_VAR_1 = 1;
    public static final int EXP_VAR_2 = 2;
    public static final int EXP_VAR_3 = 3;

    public static final String RUNTIME_MAX_RV2 = "psciMaxRv2";
    /**
     * The value "psciMinRRT" is abbreviated and does not spell out the constant name.
     */
    public static final String RUNTIME_RENDER_RATE_THRESHOLD = "psciMinRRT";

    /**
     * Names a second preference file, separate from PREFS_NAME "GamePrefs".
     */
    public static final String PREFS_MISC = "prefs_misc";
    public static final String PREFS_MISC_INSTALL_REFERRER_KEY = "install_referrer";

}
