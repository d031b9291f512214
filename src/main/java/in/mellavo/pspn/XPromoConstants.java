/*
 * Collects fixed names and values shared by the cross-promotion code: preference and data keys,
 * notification channel names, a request code, and the list of related game packages with their
 * numeric game ids.
 */
package in.mellavo.pspn;

import in.crossy.daily_crossword.R;

public class XPromoConstants {

    public static final String GLOBAL_SHARED_PREF = "wotr_pref";
    public static final String ALL_GAMES_DATA = "allGamesData";
    public static final String LAST_UPDATE = "last_update";
    public static final String CROSS_GAME_PROGRESS = "crossGameProgress";
    public static final String GAME_ID_AS_STRING = "game_id";
    public static final int CONTACTS_REQUEST_ID = 3224;
    public static final String PREF_CONTACTS_PERM = "contacts_permission";
    public static String NOTIFICATION_CHANNEL_PUSH = "push_notif";
    public static String NOTIFICATION_CHANNEL_PUSH_NAME = "others";

    public static final String TRACK_XPROMO = "XPROMO";
    public static final String[] PSGamesPackageIds = {"in.mellavo.wordtrip","in.mellavo.tripcross","in.crossy.daily_crossword","in.WordSearch.WordBliss","in.cardgame.solitaire","com.littleengine.wordpal","in.crossword.wordplanet","in.daily_puzzle.crossword","in.mellavo.wordbingo","in.tripeaks.solitaire", "in.mellavo.wordsearch" };

    /**
     * Paired by index with PSGamesPackageIds, both with 11 entries; for example, the third package
     * id maps to 8.
     */
    public static final int[] PSGAMEIDS = {9,11,8,14,16,10,15,17,20,18,22};

    /**
     * Holds the resource id of the CountryCodes array, not its contents, which must be resolved
     * through a Resources object.
     */
    public static final int CountryCodes = R.array.CountryCodes;
}
