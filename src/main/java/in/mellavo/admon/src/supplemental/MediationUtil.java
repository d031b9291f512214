/*
 * Static helpers shared by the mediation code: clock readings, null-and-empty string checks,
 * payer-flag and cohort eligibility, JSON-array-to-list conversion and SHA-256 hashing. The
 * ad-type lookups resolve a unit name through the decision maker of the Mediation singleton.
 * Several date and naming helpers hand their work to the INSTANCE of the identically named class
 * in in.mellavo.admon.util, which the shared simple name forces them to write out in full. None of
 * the methods keep state between calls.
 */
package in.mellavo.admon.src.supplemental;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MediationUtil {
    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }
    /**
     * Integer division drops the milliseconds, e.g. 1700000123456 ms gives 1700000123 s.
     */
    public static long getCurrentTimestamp() {return getCurrentTimestampMs()/1000L;}
    /**
     * Only null and the empty string fail; a string of spaces passes.
     */
    public static boolean isStringValid(String str) {return str != null && !str.equals("");}
    // flags holds '_'-separated entries: the first applies when expectFlag is "1", the second when it is "0".
    public static boolean getPayerFlagEligibility(String flags, String expectFlag) {
        if(!isStringValid(flags) || !isStringValid(expectFlag)) {
            return false;
        }
        // E.g. flags "1_0": expectFlag "1" reads types[0] and gives true, while "0" reads types[1]
        // and gives false. Any other expectFlag gives false. With "0", flags needs at least two
        // parts, or types[1] throws ArrayIndexOutOfBoundsException.
        String types[] = flags.split("_");
        return (expectFlag.equals("1") && types[0].equals("1")) || (expectFlag.equals("0") && types[1].equals("1"));
    }
    public static boolean isValidAdUnitIdFromDart(String unitKey) {
        boolean result;

        // equals is called on unitKey, so it must not be null; the text "null" is rejected just
        // like an empty key.
        result = (!(unitKey.equals("null")) && !(unitKey.equals("")));

        return result;
    }
    public static int tryParseInt(String value, int defaultVal) {
        try {
            // Integer.parseInt throws NumberFormatException on null, on surrounding spaces and on
            // out-of-range text such as "3000000000", so each of these yields defaultVal.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    public static boolean isUserCohortEligible(int minCohort,int gameLevel){
        return gameLevel >= minCohort;
    }

    public static boolean getPayerFlagEligibility(String flags, boolean isPayer) {
        return getPayerFlagEligibility(flags, isPayer ? "1" : "0");
    }

    // Unlike isValidAdUnitIdFromDart, a null value is invalid too.
    public static boolean isAdUnitIdDataValid(String data) {
        return isStringValid(data) && !data.equals("null");
    }

    // JSON numbers are converted to the asked number class, e.g. 2 gives 2.0 for Double.class.
    public static <T> List<T> convertJSONArrayToList(JSONArray array, Class<T> type) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Only Integer and Double get a numeric conversion, and intValue truncates, so 2.7
            // becomes 2. For any other type, type.cast throws ClassCastException when the element
            // is not already of that class.
            if (value instanceof Number && type == Integer.class) value = ((Number) value).intValue();
            else if (value instanceof Number && type == Double.class) value = ((Number) value).doubleValue();
            list.add(type.cast(value));
        }
        return list;
    }

    public static <T> List<List<T>> convertJSONArrayToListOfList(JSONArray array, Class<T> type) throws JSONException {
        List<List<T>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element must itself be an array; otherwise getJSONArray throws JSONException.
            list.add(convertJSONArrayToList(array.getJSONArray(i), type));
        }
        return list;
    }

    public static List<Double> parseJsonArrToDouble(JSONArray array) throws JSONException {
        return convertJSONArrayToList(array, Double.class);
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static long getDMinusNthDayMidnightTimestamp(int offsetFromToday) {
        return in.mellavo.admon.util.MediationUtil.INSTANCE.getDMinusNthDayMidnightTimestampLocalMs(offsetFromToday);
    }

    public static String getAdTypeNameForGamePlacement(int gamePlacement) {
        return in.mellavo.admon.util.MediationUtil.INSTANCE.getNameForGamePlacement(gamePlacement);
    }

    public static String getIlrdTrackK(int mediationSource) {
        return in.mellavo.admon.util.MediationUtil.INSTANCE.getIlrdTrackK(mediationSource);
    }

    // The tracking name of the unit's ad type ("interstitial", "w2e", ...), or "" for an unknown unit.
    public static String getAdTypeTrackingNameForAdUnitName(String adUnitName) {
        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(adUnitName);
        return adUnit == null ? "" : in.mellavo.admon.util.MediationUtil.INSTANCE.getAdTypeTrackingNameForAdUnit(adUnit);
    }

    // INTERSTITIAL, BANNER or REWARDED by the unit's ad type, "" for app open or an unknown unit.
    public static String getAdTypeNameForAdUnitName(String adUnitName) {
        AdUnit adUnit = Mediation.getInstance().getDecisionMaker().getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) return "";
        switch (adUnit.getPsAdType()) {
            case 1: return "INTERSTITIAL";
            case 2: return "BANNER";
            case 3: return "REWARDED";
            default: return "";
        }
    }

    // The highest index whose cohort start the user's day has reached, or 0. E.g. [0, 3, 7] and day 5 give 1.
    public static int getCohortBucketIndex(List<Integer> cohortBuckets, int calendarDay) {
        // Scanning from the end returns the last qualifying index, which is the bucket with the
        // latest start only when the list is ascending. An empty list, or a day before every
        // start, also gives 0, so that result can't be told apart from bucket 0.
        for (int i = cohortBuckets.size() - 1; i >= 0; i--) {
            if (isUserCohortEligible(cohortBuckets.get(i), calendarDay)) {
                return i;
            }
        }
        return 0;
    }

    // Base64 of the SHA-256 digest of the text, or "" when hashing fails.
    public static String getSha256HashedEncodedEmail(String email) {
        try {
            // The text is hashed exactly as given, so a difference in letter case or spacing gives
            // a different hash. A null email makes getBytes throw NullPointerException, which the
            // catch below logs before "" is returned.
            byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hashBytes);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return "";
    }
}
