/*
 * Holds constants for the cross-promotion code. They cover the package ids and game ids of related
 * games, the shared-preference file and key, the JSON keys sent to the script side, the
 * country-code resource and the contacts-permission request code.
 */
package in.crossy.daily_crossword.pspn;

import in.crossy.daily_crossword.R;

public class XPromoConstants {
    public static final String[] PSGamesPackageIds = {"in.mellavo.wordtrip",
                                                      "in.mellavo.tripcross",
                                                      "in.crossy.daily_crossword",
                                                      "in.WordSearch.WordBliss",
                                                      "in.cardgame.solitaire",
                                                      "com.littleengine.wordpal",
                                                      "in.crossword.wordplanet"};
    /**
     * Seven entries, the same count as `PSGamesPackageIds`.
     */
    public static final int[] PSGAMEIDS = {9, 11, 8, 14, 16, 10, 15};
    public static final String GLOBAL_SHARED_PREF = "wotr_pref";
    /**
     * The stored value is 0 until the contacts permission is first requested, then 1.
     */
    public static final String PREF_CONTACTS_PERM = "contacts_permission";
    public static final String ALL_GAMES_DATA = "allGamesData";
    public static final String LAST_UPDATE = "last_update";
    public static final String CROSS_GAME_PROGRESS = "crossGameProgress";
    public static final String GAME_ID_AS_STRING = "game_id";
    /**
     * This is a resource id, not data. `GetCountryZipCode` reads each item of this array as
     * "code,country".
     */
    public static final int CountryCodes = R.array.CountryCodes;
    /**
     * Passed to `requestPermissions` so the permission result can be matched to this request.
     */
    public static final int CONTACTS_REQUEST_ID = 3224;
}
