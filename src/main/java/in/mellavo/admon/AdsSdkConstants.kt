/*
 * Holds the shared text keys and number codes that the ads code uses for stored-data names, ad
 * unit and ad type names, request and destroy reasons, tracking labels, experiment and feature
 * names, and network abbreviations. Every value lives in the companion object, so callers read
 * them as AdsSdkConstants.NAME without making an instance, and nothing here changes at run time.
 * Primitive and String values are const, so the compiler copies them into each place that uses
 * them, and a changed value reaches only code that is recompiled. The lists and the map are
 * ordinary read-only vals, built once when the companion is first initialized.
 */
package `in`.mellavo.admon

/**
 * The class has a public no-argument constructor but no instance members, so an instance carries
 * nothing; all values are reached through the companion.
 */
class AdsSdkConstants {
    companion object {
        /**
         * The names ending in STORE are plain strings whose text is the key itself. Renaming the
         * Kotlin constant is harmless, but editing the quoted text makes lookups miss anything
         * written under the old text.
         */
        const val USER_DATA_STORE = "USER_DATA_STORE"
        const val USER_TYPE_BANNER_TABLET = "BANNER_TABLET"
        const val GAME_REQUEST_DAY_DATA_STORE = "GAME_REQUEST_DAY_DATA"
        const val AD_UNIT_DAY_DATA_STORE = "AD_UNIT_DAY_DATA"
        const val AD_TYPE_DAY_DATA_STORE = "AD_TYPE_DAY_DATA"
        /**
         * This list holds its own literal rather than a reference to JAM_SCREEN_PUZZLE, so editing
         * that constant leaves the list unchanged. The two agree only while both say "puzzle".
         */
        val SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE = listOf("puzzle")
        const val MAIN_PUZZLE = "main"
        const val JAM_SCREEN_PUZZLE = "puzzle"
        /**
         * This has the same text as MAIN_PUZZLE but is defined separately, so equality between the
         * two holds only while both stay "main".
         */
        const val JAM_PUZZLE_TYPE_MAIN = "main"
        /**
         * This list is built from MAIN_PUZZLE, so it follows that constant automatically. It is a
         * val rather than a const because a List cannot be a compile-time constant.
         */
        val SCREEN_TRANSITION_JAM_ELIGIBLE_PUZZLE_TYPE = listOf(MAIN_PUZZLE)

        /**
         * AD_UNIT_NAME_BANNER and AD_TYPE_NAME_BANNER hold identical text, as do the interstitial
         * pair and the app-open pair. A string comparison alone therefore cannot tell a unit name
         * from a type name.
         */
        const val AD_UNIT_NAME_BANNER = "BANNER"
        const val AD_UNIT_NAME_INTERSTITIAL = "INTERSTITIAL"
        const val AD_UNIT_NAME_VIDEO_1 = "VIDEO_1"
        const val AD_UNIT_NAME_VIDEO_2 = "VIDEO_2"
        const val AD_UNIT_NAME_VIDEO_3 = "VIDEO_3"
        const val AD_UNIT_NAME_RV_BACKFILL = "RV_BACKFILL"
        const val AD_UNIT_NAME_APP_OPEN = "APP_OPEN"
        /**
         * "VIDEO" is the common start of the three numbered video unit names. For example,
         * "VIDEO_2".startsWith(AD_UNIT_VIDEO) is true, while "RV_BACKFILL" does not match.
         */
        const val AD_UNIT_VIDEO = "VIDEO"

        /**
         * The _v2 suffix is part of the key text, so a read under any other suffix would not find
         * a value stored under this one.
         */
        const val FLUTTER_MIGRATION_STATUS = "FLUTTER_MIGRATION_STATUS_v2"

        const val KEY_REQUEST_TRACK_G = "requestTrackG"
        const val KEY_REQUEST_TRACK_O = "requestTrackO"
        /**
         * The constant's name and its text differ. Wherever this key is used, the text that
         * appears is "freshRequestTime".
         */
        const val KEY_LATEST_REQUEST_TIME = "freshRequestTime"
        const val KEY_RETRY_REQUEST_TIME = "retryRequestTime"
        const val KEY_AD_DISPLAY_TIME = "adDisplayTime"
        const val KEY_LAST_LOAD_TIME = "lastLoadTime"
        const val KEY_NETWORK = "network"
        const val KEY_NETWORK_PLACEMENT_ID = "networkPlacementID"
        const val KEY_NETWORK_ERROR = "error"
        const val KEY_SESSION_COUNT = "sessionCount"
        const val KEY_REQUEST_REASON = "requestReason"
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_IMPS = "imps"
        const val KEY_CLICKS = "clicks"
        const val KEY_REV_SUM = "revenue_sum"
        const val KEY_AVERAGE_CPM = "average_cpm"
        const val KEY_CURRENT_USED_CPM = "current_used_cpm"

        /**
         * REQUEST_REASON_AD_VIEWED has the same text, "view", as ADMON_AD_TRACK_VIEW. A value of
         * "view" alone does not show which of the two sets it came from.
         */
        const val REQUEST_REASON_INITIAL_REQUEST = "initial_request"
        const val REQUEST_REASON_AD_VIEWED = "view"
        const val REQUEST_REASON_DISPLAY_FAILED = "view_failed"
        const val REQUEST_REASON_RETRY = "retry_request"
        const val REQUEST_REASON_FORCED_RETRY = "force_retry_request"
        const val REQUEST_REASON_LOADED_NOT_SHOWN = "loaded_not_shown_request"
        const val REQUEST_REASON_VIEW_NOT_HIGHEST = "view_or_not_highest"

        const val DESTROY_REASON_DE_INIT = "deInitializeAdUnit"
        const val DESTROY_REASON_IT_THRESHOLD = "IT_THRESHOLD_HIGHER"
        const val DESTROY_REASON_RV_THRESHOLD = "RV_THRESHOLD_HIGHER"
        const val DESTROY_REASON_LOST_FROM_POSTBID = "LOST_FROM_POSTBID"
        const val DESTROY_REASON_NOT_SHOWN_TIMER = "NOT_SHOWN_TIMER"
        const val DESTROY_REASON_RELOAD_SWITCH = "RELOAD_SWITCH"

        const val DAYS_IN_YEAR = 365
        // 10000-01-01T00:00:00Z in milliseconds
        const val LIFETIME_DATA_TIMESTAMP: Long = 253402300800000

        /**
         * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. The L suffix makes arithmetic with it
         * happen in Long, so 365 × 86400000L = 31,536,000,000 comes out correctly even though
         * DAYS_IN_YEAR is an Int and the product is above Int.MAX_VALUE.
         */
        const val MILLISECONDS_IN_DAY = 86400000L

        /**
         * Experiment variants are consecutive Ints with control at 0, so variant n is simply the
         * number n.
         */
        const val EXP_VAR_CONTROL = 0
        const val EXP_VAR_1 = 1
        const val EXP_VAR_2 = 2
        const val EXP_VAR_3 = 3

        const val BANNER_IMPRESSION_LIMIT = 500

        /**
         * DATA_LIMIT and FULL_SCREEN_IMPS_LIMIT are both 100 but are separate constants, so
         * changing one leaves the other as it is.
         */
        const val DATA_LIMIT = 100
        const val FULL_SCREEN_IMPS_LIMIT = 100
        const val FULL_SCREEN_IMPRESSION_DATA_STORE = "FULL_SCREEN_IMPRESSION_DATA_STORE"

        const val PRICE_CEILING_INTERSTITIAL = "priceCeilingInterstitial"

        const val PB_REQUEST_ID_STORE_PREFIX = "PB_RID"

        const val MEDIATION_SOURCE_NAME_MAX = "MAX"
        const val MEDIATION_SOURCE_NAME_OBLATEC = "OBLATEC"
        const val MEDIATION_SOURCE_NAME_POSTBID = "POSTBID"
        const val MEDIATION_SOURCE_NAME_IRONSOURCE = "IS"
        const val MEDIATION_SOURCE_NAME_PREBID = "PREBID"
        const val MEDIATION_SOURCE_NAME_ADMOB = "ADMOB"

        /**
         * Mediation source ids run from 1 to 6. The name strings above are not tied to these
         * numbers by any code here; for example, "IS" pairs with MEDIATION_SOURCE_IS = 4 only by
         * naming.
         */
        const val MEDIATION_SOURCE_MAX = 1
        const val MEDIATION_SOURCE_OBLATEC = 2
        const val MEDIATION_SOURCE_PB = 3
        const val MEDIATION_SOURCE_IS = 4
        const val MEDIATION_SOURCE_ADMOB = 5
        const val MEDIATION_SOURCE_PREBID = 6

        /**
         * The list holds sources in the order MAX(1), PB(3), IS(4), ADMOB(5), PREBID(6).
         * MEDIATION_SOURCE_OBLATEC (2) is not in it, so anything that walks this list never visits
         * that source.
         */
        val mediationSourceArray = listOf(MEDIATION_SOURCE_MAX,
            MEDIATION_SOURCE_PB,
            MEDIATION_SOURCE_IS,
            MEDIATION_SOURCE_ADMOB,
            MEDIATION_SOURCE_PREBID
        )
        const val AD_TYPE_NAME_BANNER = "BANNER"
        const val AD_TYPE_NAME_INTERSTITIAL = "INTERSTITIAL"
        const val AD_TYPE_NAME_REWARDED = "REWARDED"
        const val AD_TYPE_NAME_APP_OPEN = "APP_OPEN"

        /**
         * Placement codes use the same numbers as the matching AD_TYPE codes: interstitial 1,
         * banner 2, rewarded 3, app open 4 and audio 6. Mid-puzzle (5) and screen transition (7)
         * have no ad type with the same value.
         */
        const val GAME_PLACEMENT_BANNER = 2
        const val GAME_PLACEMENT_INTERSTITIAL = 1
        const val GAME_PLACEMENT_REWARDED = 3
        const val GAME_PLACEMENT_APP_OPEN = 4
        const val GAME_PLACEMENT_MID_PUZZLE = 5
        const val GAME_PLACEMENT_AUDIO = 6
        const val GAME_PLACEMENT_SCREEN_TRANSITION = 7

        /**
         * The list starts with banner (2) before interstitial (1), so it is not in numeric order.
         * GAME_PLACEMENT_AUDIO (6) is left out, so a loop over this list covers only the other six
         * placements.
         */
        val placementArray = listOf(GAME_PLACEMENT_BANNER,
            GAME_PLACEMENT_INTERSTITIAL,
            GAME_PLACEMENT_REWARDED,
            GAME_PLACEMENT_APP_OPEN,
            GAME_PLACEMENT_MID_PUZZLE,
            GAME_PLACEMENT_SCREEN_TRANSITION)

        const val AD_TYPE_BANNER = 2
        const val AD_TYPE_INTERSTITIAL = 1
        const val AD_TYPE_REWARDED = 3
        const val AD_TYPE_APP_OPEN = 4
        const val AD_TYPE_AUDIO = 6

        const val MULTIPLE_REWARDED = "MULTIPLE_REWARDED"

        /**
         * The list holds four types in the order banner, interstitial, rewarded, app open.
         * AD_TYPE_AUDIO is not included.
         */
        val adTypeArray = listOf(AD_TYPE_BANNER,
            AD_TYPE_INTERSTITIAL,
            AD_TYPE_REWARDED,
            AD_TYPE_APP_OPEN)

        const val AD_TRACKING_COMPLETE = "complete"
        const val AD_TRACKING_SUCCESS = "success"
        const val AD_TRACKING_FAIL = "fail"
        const val AD_TRACK_REQUEST_FAILED = "request_failed"
        const val AD_TRACK_AD_UNIT_INITIALIZE = "ad_unit_initialize"

        const val ADMON_AD_TRACK_BANNER = "banner"
        const val ADMON_AD_TRACK_INTERSTITIAL = "interstitial"
        const val ADMON_AD_TRACK_MID_INTERSTITIAL = "mid_interstitial"
        const val ADMON_AD_TRACK_VIEW = "view"
        const val ADMON_AD_TRACK_LOAD = "load"
        const val ADMON_AD_TRACK_LOAD_FAIL = "load_fail"
        const val ADMON_AD_TRACK_VIEW_FAIL = "view_fail"
        const val ADMON_AD_TRACK_GRANT = "grant"
        const val ADMON_AD_TRACK_AD_TRACKING = "ad_tracking"
        const val ADMON_AD_TRACK_VIEW_CACHING_CPM = "view_caching_cpm"
        const val ADMON_AD_TRACK_REQUEST = "request"
        const val ADMON_AD_TRACK_INIT_CALLBACK = "init_callback"

        const val ADMON_AD_TRACK_GRANT_APPROVED = "grant_approved"
        const val ADMON_AD_TRACK_VIEW_REQUEST = "view_request"
        const val ADMON_AD_TRACK_GAME_VIEW_REQUEST = "game_view_request"

        const val ADMON_AD_TRACK_W2E = "w2e"
        const val ADMON_AD_TRACK_APP_OPEN = "app_open"

        const val ADMON_AD_TRACK_DESTROY = "destroy"
        const val ADMON_AD_TRACK_CLOSE = "close"
        const val ADMON_AD_TRACK_HIDDEN = "hidden"
        const val ADMON_AD_TRACK_GAME_SHOW = "game_show"
        const val ADMON_AD_TRACK_CLICK = "click"

        const val AD_ERROR_UNSPECIFIED = "error_unspecified"

        const val ADMON_AD_TRACK_SHOW = "show"

        const val TRACK_POSTBID_ILRD = "postbid_ilrd"
        const val TRACK_CODE_INIT_CALLBACK = "code_init_callback"
        const val TRACK_HISTORIC_PLACEMENT_TRACKING = "historic_placement_tracking"
        const val TRACK_HISTORIC_DEBUG = "historic_debug"
        const val TRACK_VALUES = "values"
        const val TRACK_IADS = "iads"
        const val AD_TRACK_PLACEMENT_TYPE_INFO = "placement_type_info"

        const val LAST_DAU_MIDNIGHT_TIME = "LAST_DAU_MIDNIGHT_TIME_STORE"

        const val MAX_REV_LOAD_TIME = "toBeShownLoadTime"

        const val IADS_FEATURE = "iads"

        /**
         * Keys are lowercase with no spaces, and a Map lookup matches exactly. A name such as
         * "Unity Ads" finds "uni" only in the form "unityads", and get returns null for any name
         * not listed. Several keys share one value; for example, "applovin", "applovindirectsold"
         * and "applovinexchange" all give "apl". An abbreviation therefore cannot be mapped back
         * to a single network name.
         */
        val NETWORK_NAMES_ABBREVIATIONS = mapOf(
            "amazonadmarketplace" to "aps",
            "aps" to "aps",
            "dtexchange" to "fyb",
            "fyber" to "fyb",
            "liftoffmonetize" to "vun",
            "vungle" to "vun",
            "admanager" to "adx",
            "googleadmanager" to "adx",
            "admob" to "adm",
            "applovin" to "apl",
            "applovindirectsold" to "apl",
            "applovinexchange" to "apl",
            "bidmachine" to "bid",
            "chartboost" to "cbt",
            "facebook" to "fan", // Facebook Audience Network
            "googleadmob" to "adm", // AdMob
            "draratix" to "hyp",
            "inmobi" to "inm",
            "inmobicustomnetwork" to "inm",
            "ironsource" to "irn",
            "mintegral" to "min",
            "mobilefuse" to "mob",
            "moloco" to "mol",
            "oblatec" to "oblatec",
            "unityads" to "uni",
            "verve" to "pub",
            "smaato" to "sma",
            "evtavio" to "amb",
            "pangle" to "pan",
            "bigo" to "big",
            "ogury" to "ogu",
            "tapjoy" to "tap"
        )

        const val NO_FLOOR = "no_floor"
        const val NO_CEIL = "no_ceil"
        const val FLOOR_MULTIPLIER_1 = "floor_multiplier_1"
        const val FLOOR_MULTIPLIER_2 = "floor_multiplier_2"
        const val CEIL_MULTIPLIER_1 = "ceil_multiplier_1"
        const val CEIL_MULTIPLIER_2 = "ceil_multiplier_2"

        /**
         * POSTBID_LOG_FILTER begins with the exact text of LOG_FILTER, so filtering logs on
         * "mediation log: adsSdk: " also catches the postbid lines. The two are separate literals,
         * so that overlap holds only while both are edited together.
         */
        const val LOG_FILTER = "mediation log: adsSdk: "
        const val POSTBID_LOG_FILTER = "mediation log: adsSdk: postBid: "

        const val AD_TRACK_AD_NOT_LOADED = "ad_not_loaded"
        const val AD_TRACK_AD_NOT_HIGHEST = "ad_not_highest"
        const val AD_TRACK_REQUEST_TIMEOUT = "request_timeout"
        const val AD_TRACK_FLOOR_MULTIPLIER_1 = "fm1"
        const val AD_TRACK_FLOOR_MULTIPLIER_2 = "fm2"
        const val AD_TRACK_AD_TRACKING_ADMON = "ad_tracking_admon"
        const val AD_TRACK_SESSION_START_MULTIPLIER = "session_start_multiplier"
        const val AD_TRACK_AFTER_LOAD_MULTIPLIER = "after_load_multiplier"

        const val AD_TRACKING_EXCEPTION = "ad_tracking_exception"
        const val AD_TRACKING_MAX = "ad_tracking_max"
        const val AD_TRACKING_PB = "ad_tracking_pb"
        const val CUSTOM_AD_UNIT_INIT = "customAdUnitInit"
        const val AD_TRACKING_AD_UNIT_INIT = "ad_unit_init"
        const val AD_TRACKING_MULTIPLE_BANNERS = "multiple_banners"

        const val AD_TRACKING_DEBUG = "ad_tracking_debug"

        const val PUZZLE_CLEARS_DATA_STORE = "PUZZLE_CLEARS_DATA_STORE"

        /**
         * STA_FEATURE and SCREEN_TRANSITION_ADS_FEATURE are both "sta", so either name gives the
         * same text. IADS_FEATURE and TRACK_IADS match the same way, both being "iads".
         */
        const val STA_FEATURE = "sta"
        const val SCREEN_TRANSITION_ADS_FEATURE = "sta"
        const val STA_SEEN = "STA_SEEN"
        const val STA_PUZZLE_GAP = "STA_PUZ_GAP"

        /**
         * Transition types are ordinal codes, not bit flags. ANY is 2, while INTO (0) combined
         * with OUT (1) by bitwise or gives 1, and -1 sits outside the valid range.
         */
        const val SCREEN_TRANSITION_TYPE_INVALID = -1
        const val SCREEN_TRANSITION_TYPE_INTO = 0
        const val SCREEN_TRANSITION_TYPE_OUT = 1
        const val SCREEN_TRANSITION_TYPE_ANY = 2

        /**
         * Trigger-fail codes run from 0 to 10 with no gaps, one per reason. A new reason needs a
         * number not already used, such as 11, so that codes stay distinct.
         */
        const val SCREEN_TRANSITION_TRIGGER_FAIL_STA = 0
        const val SCREEN_TRANSITION_TRIGGER_FAIL_AO = 1
        const val SCREEN_TRANSITION_TRIGGER_FAIL_AUDIO = 2
        const val SCREEN_TRANSITION_TRIGGER_FAIL_IT = 3
        const val SCREEN_TRANSITION_TRIGGER_FAIL_RV = 4
        const val SCREEN_TRANSITION_TRIGGER_FAIL_MP = 5
        const val SCREEN_TRANSITION_TRIGGER_FAIL_PUZZLE_GAP = 6
        const val SCREEN_TRANSITION_TRIGGER_FAIL_MAX_ADS = 7
        const val SCREEN_TRANSITION_TRIGGER_FAIL_TRANSITION_THRESHOLD = 8
        const val SCREEN_TRANSITION_TRIGGER_FAIL_AD_NOT_AVAILABLE = 9
        const val SCREEN_TRANSITION_TRIGGER_FAIL_PNP_STATUS = 10

        const val TRACK_SCREEN_TRANSITION = "screen_transition"
        const val TRACK_STA_TRIGGER_FAIL = "trigger_fail"
        const val TRACK_STA_TRANSITION_ELIGIBILITY_FAIL = "transition_eligibility_fail"

        const val RV_CACHING_V2_FEATURE = "rvcv2"
        const val IT_CACHING_V1_FEATURE = "itCachingV1"
        const val IT_CACHING_V3_FEATURE = "itCachingV3"

        const val APP_OPEN_CACHING_FEATURE = "appOpenCaching"
        const val DOUBLE_BANNERS_POSITION_LEFT = "left"
        const val DOUBLE_BANNERS_POSITION_RIGHT = "right"
        const val DOUBLE_BANNERS_FOR_TABLETS = "dbft"
        const val POSTBID_FEATURE = "postBid"

        const val PLATFORM_ANDROID = "Android"
        const val PLATFORM_IOS = "iOS"

        /**
         * The per-variant runtime names come in an Android set and an _ios_ set of three each. The
         * Android names carry no platform marker in their text.
         */
        const val W2E_LETTER_REVEAL_V2_FEATURE = "w2elrv2"
        const val AD_EXP_W2E_LETTER_REVEAL_V2 = "w2e_letter_reveal_v2"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR1 = "w2e_letter_reveal2_var1"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR2 = "w2e_letter_reveal2_var2"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_VAR3 = "w2e_letter_reveal2_var3"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_IOS_VAR1 = "w2e_letter_reveal2_ios_var1"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_IOS_VAR2 = "w2e_letter_reveal2_ios_var2"
        const val AD_RUNTIME_W2E_LETTER_REVEAL_V2_IOS_VAR3 = "w2e_letter_reveal2_ios_var3"

        const val AD_EXP_SCREEN_TRANSITION_ADS = "admon_screen_transition_ads"
        const val AD_RUNTIME_STA_VAR1 = "admon_sta_set1"
        const val AD_RUNTIME_STA_VAR2 = "admon_sta_set2"

        const val AD_RUNTIME_RV_CACHING_V2_VAR1 = "admon_w2e_caching_set1"
        const val AD_RUNTIME_RV_CACHING_V2_VAR2 = "admon_w2e_caching_set2"
        const val AD_RUNTIME_RV_CACHING_V2_VAR3 = "admon_w2e_caching_set3"
        const val AD_EXP_IN_APP_DATA_SHARING_KMP = "admon_iads"
        const val AD_RUNTIME_IADS_VAR1 = "admon_iads_set1"
        const val AD_RUNTIME_IADS_VAR2 = "admon_iads_set2"
        const val AD_RUNTIME_IADS_VAR3 = "admon_iads_set3"

        const val AD_RUNTIME_DOUBLE_BANNERS_FOR_TABLETS_SET1 = "admon_2_banner_on_tablets_set1"
        const val AD_RUNTIME_DOUBLE_BANNERS_FOR_TABLETS_SET2 = "admon_2_banner_on_tablets_set2"

        const val AD_EXP_W2E_MAX = "admon_w2e_max"

        const val AD_EXP_POST_BID = "admon_postbid"

        const val IADS_TRACKING_TIME_STORE = "IADS_TRACKING_TIME"

        const val CRASHES_DATA_STORE = "CRASHES_DATA_STORE"

        const val IADS_INMOBI_ADJUSTMENT_VALUES_STORE = "IADS_INMOBI_ADJUSTMENT_VALUES"

        const val IADS_INMOBI_CATEGORY_WHALE = "whale"

        const val IADS_INMOBI_CATEGORY_SHARK = "shark"

        const val IADS_INMOBI_CATEGORY_DOLPHIN = "dolphin"

        const val IADS_INMOBI_CATEGORY_MINNOW = "minnow"

        const val IADS_INMOBI_FULL_SCREEN_THRESHOLD = 10

        const val IADS_INMOBI_BANNER_THRESHOLD = 50

        /**
         * This key also carries a _v2 suffix inside its text, so values stored under any other
         * suffix are not read through it.
         */
        const val IADS_INMOBI_ADJUSTMENT_FLAG = "IADS_INMOBI_ADJUSTMENT_FLAG_v2"

        /**
         * These two-letter keys are a different scheme from NETWORK_NAMES_ABBREVIATIONS. There,
         * "inmobi" maps to "inm", while INMOBI_NET_KEY is "im", so values from the two sets cannot
         * be used in place of each other.
         */
        const val INMOBI_NET_KEY = "im"
        const val APPLOVIN_NET_KEY = "ap"
        const val BIDMACHINE_NET_KEY = "bd"

        /**
         * Each of these lowercase network names is also a key in NETWORK_NAMES_ABBREVIATIONS,
         * giving inmobi → inm, applovin → apl and bidmachine → bid.
         */
        const val NETWORK_INMOBI = "inmobi"
        const val NETWORK_APPLOVIN = "applovin"
        const val NETWORK_BIDMACHINE = "bidmachine"

        const val IADS_VUNGLE_ADJUSTMENT_VALUES_STORE = "IADS_VUNGLE_ADJUSTMENT_VALUES"

        /**
         * "vungle" is also a key in the abbreviation map, where it gives "vun", the same value as
         * "liftoffmonetize".
         */
        const val NETWORK_VUNGLE = "vungle"

        /**
         * This key has the same shape as IADS_INMOBI_ADJUSTMENT_FLAG but its own text, so the two
         * flags are stored and read separately.
         */
        const val IADS_VUNGLE_ADJUSTMENT_FLAG = "IADS_VUNGLE_ADJUSTMENT_FLAG_v2"
    }
}
