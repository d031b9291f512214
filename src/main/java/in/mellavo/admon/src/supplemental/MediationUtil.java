package in.mellavo.admon.src.supplemental;

public class MediationUtil {
    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }
    public static long getCurrentTimestamp() {return getCurrentTimestampMs()/1000L;}
    public static boolean isStringValid(String str) {return str != null && !str.equals("");}
    // flags holds '_'-separated entries: the first applies when expectFlag is "1", the second when it is "0".
    public static boolean getPayerFlagEligibility(String flags, String expectFlag) {
        if(!isStringValid(flags) || !isStringValid(expectFlag)) {
            return false;
        }
        // For example, "1_0" gives true for expectFlag "1" and false for "0". Any expectFlag other
        // than "1" or "0" gives false.
        String types[] = flags.split("_");
        return (expectFlag.equals("1") && types[0].equals("1")) || (expectFlag.equals("0") && types[1].equals("1"));
    }
    public static boolean isValidAdUnitIdFromDart(String unitKey) {
        boolean result;

        // The literal text "null" counts as invalid, like the empty string. unitKey itself must be
        // non-null.
        result = (!(unitKey.equals("null")) && !(unitKey.equals("")));

        return result;
    }
    /**
     * Null, empty, non-numeric or out-of-range text all return defaultVal.
     */
    public static int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    public static boolean isUserCohortEligible(int minCohort,int gameLevel){
        return gameLevel >= minCohort;
    }
}
