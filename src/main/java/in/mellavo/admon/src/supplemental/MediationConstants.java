/*
 * Gathers the shared string and integer keys the mediation code passes around: analytics event and
 * reason names, placement and shown-event labels, store names, game ids, experiment names with
 * their variant numbers and runtime option keys, plus two UID2 settings maps. Nothing here holds
 * logic or mutable state, and other classes read the fields directly. A changed value therefore
 * changes the text that is sent or matched, not just a Java name.
 */
package in.mellavo.admon.src.supplemental;

import java.util.Map;

/**
 * Holds only static final fields. The String and int ones are compile-time constants, which Java
 * inlines into every class that reads them, so a changed value reaches a caller only after that
 * caller is recompiled. The two maps at the end are not constants; they are built when the class
 * is first initialized.
 */
public class MediationConstants {
    /**
     * The TRACK_ values are lowercase snake-case strings, and several differ from their constant
     * names, e.g. TRACK_LOAD_SUCCESS_FAIL is "load_s_fail" and TRACK_SOUND is "sound_tracking".
     * Code that builds or matches events should go through the constants rather than retype the
     * text.
     */
    public static final String TRACK_MULTIPLE_INTERSTITIALS = "multiple_interstitials";
    public static final String TRACK_MULTIPLE_BANNERS = "multiple_banners";
    public static final String TRACK_AVAILABLE = "available";
    public static final String TRACK_NOT_AVAILABLE = "not_available";
    public static final String TRACK_NO_INTERNET = "no_internet";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_LOAD = "load";
    public static final String TRACK_RETRY = "retry";
    public static final String TRACK_LOAD_STATUS = "load_status";
    public static final String TRACK_SHOW = "show";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    public static final String TRACK_REASON_QUEUE_EMPTY = "queue_empty";
    public static final String TRACK_GAME_VIEW_REQUEST = "game_view_request";
    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_BANNER = "banner";
    /**
     * Placement names are uppercase. MediationUtil.getAdTypeNameForAdUnitName returns its own
     * "INTERSTITIAL" and "BANNER" literals instead of these fields, so a changed value here would
     * make the two disagree.
     */
    public static final String PLACEMENT_INTERSTITIAL = "INTERSTITIAL";
    public static final String PLACEMENT_VIDEO_1 = "VIDEO_1";
    public static final String PLACEMENT_VIDEO_2 = "VIDEO_2";
    public static final String PLACEMENT_RV_BACKFILL = "RV_BACKFILL";
    public static final String PLACEMENT_BANNER = "BANNER";
    public static final String PLACEMENT_APP_OPEN = "APP_OPEN";

    public static final String TRACK_GAME_INIT_CALLBACK = "game_init_callback";
    public static final String TRACK_BANNER_UNIT_CHANGED = "banner_unit_changed";
    public static final String TRACK_VIEW_REQUEST = "view_request";
    public static final String TRACK_VIEW_FAIL = "view_fail";
    public static final String TRACK_VIEW_ERROR = "view_error";
    public static final String TRACK_VIEW_RETRY = "view_retry";
    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_PCF_SET = "pcf_set";
    public static final String TRACK_REASON_LOW_MEMORY_0R_MEMORY_THRESHOLD = "low_memory_or_memory_threshold";
    public static final String TRACK_CUSTOM_ADUNIT_INIT = "custom_ad_unit_init";
    public static final String TRACK_CONSENT_SDK = "consent_sdk";
    public static final String TRACK_VIEW_CPM = "view_cpm";
    public static final String TRACK_VIEW = "view";
    public static final String BANNER_CLICK_EVENT = "banner_click";
    /**
     * These values break the snake-case pattern ("IT", "appOpen", "RV") and, as strings, are
     * case-sensitive, so keep their exact spelling.
     */
    public static final String IT_SHOWN_EVENT = "IT";
    public static final String APP_OPEN_SHOWN_EVENT = "appOpen";
    public static final String OTHER_SCREEN_SHOWN_EVENT = "other_screens";
    public static final String RV_SHOWN_EVENT = "RV";
    /**
     * These two name stores, not events, so a changed value refers to a different store than
     * before.
     */
    public static final String ANR_FLAG_STORE = "anr_flag";
    public static final String MONITOR_AD_UNIT_STORE = "monitor_ad_unit";
    public static final String ACTUAL_MINIMIZE_EVENT = "actual_minimize";
    public static final String NO_DATA_ANR_EVENT = "repeated_anr_occured";
    public static final String TRACK_AD_CRASH_BOUNCE = "ad_crashes_bounce";
    public static final String TRACK_AD_TRACKING = "ad_tracking";
    public static final String TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative";
    public static final String TRACK_AD_TRACKING_IS = "ad_tracking_is";
    public static final String TRACK_AD_TRACKING_MAX = "ad_tracking_max";
    public static final String TRACK_AD_TRACKING_MAX_L = "ad_tracking_max_l";
    public static final String TRACK_AD_TRACKING_OFFERWALL = "ad_tracking_offerwall";
    public static final String TRACK_AD_UNIT_INIT = "ad_unit_init";
    public static final String TRACK_AD_UNIT_DE_INIT = "ad_unit_de_init";
    public static final String TRACK_LOW_MEMORY_MODE = "low_memory_mode";
    public static final String TRACK_DEINIT_LOW_END_MODE = "de_init_low_end_mode";
    public static final String TRACK_DEINIT_LOW_END_MODE_EXIT = "de_init_low_end_mode_exit";
    public static final String TRACK_MEMORY_SESSION_START = "memory_tracking_session_start";
    public static final String TRACK_AD_DESTROY = "ad_destroy";
    public static final String TRACK_AD_VIEW_CACHING_CPM = "view_caching_cpm";
    public static final String TRACK_AUDIO = "audio";
    public static final String TRACK_AUDIO_AD = "ad_tracking_audio";
    public static final String TRACK_AUDIO_ILRD = "audio_ilrd";
    public static final String TRACK_AUDIO_MOB = "audio_mob";
    public static final String TRACK_WIFI = "wifi";
    public static final String TRACK_MOBILE_DATA = "mobile_data";
    public static final String TRACK_AIRPLANE_MODE_ON = "airplane_mode_on";
    public static final String TRACK_AIRPLANE_MODE_OFF = "airplane_mode_off";
    public static final String TRACK_SOUND = "sound_tracking";
    public static final String TRACK_MEMORY = "memory_tracking";
    public static final String TRACK_MAX_ILRD = "max_ilrd";
    public static final String TRACK_APP_OPEN = "app_open";
    public static final String TRACK_MAX_MEDIATION = "max_mediation";
    public static final String TRACK_MEDIATION_APP_OPEN_INIT = "app_open_init";
    public static final String TRACK_MEDIATION_BANNER_INIT = "banner_init";
    public static final String TRACK_MEDIATION_INTERSTITIAL_INIT = "interstitial_init";
    public static final String TRACK_MEDIATION_REWARDED_INIT = "rewarded_video_init";
    public static final String TRACK_CONSENT = "consent";
    public static final String TRACK_GRANT = "grant";
    public static final String TRACK_SUCCESS = "success";
    public static final String TRACK_ERROR = "error";
    public static final String TRACK_VIDEO_COMPLETE = "video_completed";
    public static final String TRACK_PUZZLE_CLEAR = "puzzle_clear";
    public static final String TRACK_PRICE_FLOOR_INTERSTITIAL = "price_floor_interstitial";
    public static final String TRACK_FAILED = "failed";
    public static final String TRACK_GRANT_APPROVED = "grant_approved";
    public static final String TRACK_SKIPPED = "skipped";
    public static final String TRACK_COMPLETED = "completed";
    public static final String TRACK_STOPPED = "stopped";
    public static final String TRACK_INIT_CALLBACK = "init_callback";
    public static final String TRACK_INIT_SUCCESS_CALLBACK = "init_success";
    public static final String TRACK_INIT_FAIL_CALLBACK = "init_fail";
    public static final String TRACK_TAPJOY = "tapjoy";
    public static final String TRACK_TAPJOY_CASH_GRANT = "tapjoy_cash_grant";
    public static final String TRACK_TAPJOY_CASH_GRANT_FAIL = "tapjoy_cash_grant_fail";
    public static final String TRACK_SOFT_LAUNCH = "soft_launch";
    public static final String TRACK_HARD_LAUNCH = "hard_launch";
    public static final String TRACK_OBLATEC = "oblatec";
    public static final String TRACK_W2E = "w2e";
    public static final String PLAYBACK_ERR = "PlaybackErr";

    public static final String TRACK_START = "start";
    public static final String TRACK_PAUSE = "pause";

    public static final String TRACK_FAIL = "fail";

    public static final String TRACK_END = "end";

    public static final String TRACK_HIDDEN = "hidden";

    public static final String TRACK_SHOW_AUDIO_CPM = "show_audio_cpm";

    /**
     * The game ids are distinct ints (9, 11, 14, 17, 22), so an equality check on an id matches at
     * most one of them.
     */
    public final static int TRIP_GID = 9;
    public final static int JAM_GID = 11;
    public final static int BLISS_GID = 14;
    public final static int EXPLORER_GID = 17;
    public final static int SEARCH_GID = 22;
    public final static String PREFS_MEDIATION = "prefs_mediation";

    // Experiments flags.
    public static final int EXP_VAR_CONTROL = 0;
    /**
     * The variant numbers are 0 for control, then 1 and 2; the runtime option keys below come in
     * matching control, VAR1 and VAR2 forms.
     */
    public static final int EXP_VAR_1 = 1;
    public static final int EXP_VAR_2 = 2;
    public static final String EXP_ADMON_OFFERWALL_SURFACING = "admon_offerwall_surfacing";
    public static final String EXP_ADMON_OFFERWALL_TAPJOY = "admon_offerwall_tapjoy";
    public static final String EXP_ADMON_LIMITED_AD_TYPES_INIT = "admon_limited_ad_types_init";
    public static final String EXP_ADMON_SHOW_BANNER_CALL = "admon_show_banner_call";

    /**
     * Aliases EXP_VAR_1, so it is 1 and follows any change to that field; since both are
     * compile-time constants, callers see such a change only after they are recompiled.
     */
    public static final int UI_VAR_1 = EXP_VAR_1;

    // Offerwall Constants.
    public static final String  TAPJOY_OFFERWALL_PLACEMENT_ID = "offerwall";
    /**
     * Each key carries its variant in the suffix. Only the surfacing set has a control key; the
     * limited-ad-types and custom-ad-init sets have VAR1 and VAR2 only.
     */
    public static final String RUNTIME_ADMON_OFFERWALL_SURFACING_OPTS_CONTROL = "offerwall_opts_control";
    public static final String RUNTIME_ADMON_OFFERWALL_SURFACING_OPTS_VAR1 = "offerwall_opts_var1";
    public static final String RUNTIME_ADMON_OFFERWALL_SURFACING_OPTS_VAR2 = "offerwall_opts_var2";

    public static final String RUNTIME_ADMON_LIMITED_AD_TYPES_INIT_VAR1 = "admon_limited_ad_types_init_var1";
    public static final String RUNTIME_ADMON_LIMITED_AD_TYPES_INIT_VAR2 = "admon_limited_ad_types_init_var2";

    public static final String RUNTIME_ADMON_CUSTOM_AD_INIT_VAR1 = "admon_custom_ad_init_var1";
    public static final String RUNTIME_ADMON_CUSTOM_AD_INIT_VAR2 = "admon_custom_ad_init_var2";

    /**
     * Same text as TAPJOY_OFFERWALL_PLACEMENT_ID, yet an independent constant; editing one leaves
     * the other unchanged.
     */
    public static final String TRACK_AD_TYPE_OFFERWALL = "offerwall";

    public static final String AD_TRACK_INMOBI_NETWORK = "inmobi";
    public static final String AD_TRACK_PS_CUSTOM_ADAPTER = "ps_custom_adapter";

    /**
     * The short label "max", a different string from TRACK_MAX_MEDIATION ("max_mediation").
     */
    public static final String AD_MEDIATION_MAX = "max";

    // UID2 operator and credentials; the crossy.server property points the operator at this machine.
    public static final Map<String, String> UID_STAGING_CONFIG = Map.of(
            "url", System.getProperty("crossy.server", "https://operator-integ.uidapi.com"),
            "subscriptionId", "YOUR_UID2_STAGING_SUBSCRIPTION_ID",
            "publicKey", "YOUR_UID2_STAGING_PUBLIC_KEY");
    /**
     * Reads the same crossy.server system property as the staging map, once, when the class is
     * initialized. Setting it before first use therefore replaces the url in both maps, and
     * setting it later has no effect; without it each map keeps its own default. Map.of makes both
     * maps immutable, so put or remove throws UnsupportedOperationException.
     */
    public static final Map<String, String> UID_PROD_CONFIG = Map.of(
            "url", System.getProperty("crossy.server", "https://prod.uidapi.com"),
            "subscriptionId", "YOUR_UID2_SUBSCRIPTION_ID",
            "publicKey", "YOUR_UID2_PUBLIC_KEY");

}
