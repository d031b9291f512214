package in.mellavo.admon.src.controller;

public interface GameSpecificAdmonCallback {
    void makeGameCall(String eventType, String value, String label);
    String getRuntimeData(String field);
    String getIsPayer();
    int getLastPurchaseTime();
    int getCalendarDayOfUser();
    int getExperimentVariant(String experiment);
    /**
     * These are optional hooks. Feature switches default to off, and country and tracking id
     * default to empty, for implementers that do not override them.
     */
    default boolean getIsLimitedAdTypesInitEnabled() {
        return false;
    }
    default boolean getAdmonShowCallForBannersEnabled(){
        return false;
    }
    default boolean getIsCustomAdUnitEnabled() {
        return false;
    }
    default boolean getIsOfferwallSurfacingOptsEnabled() {
        return false;
    }
    default String getCountry() {
        return "";
    }
    default String getTrackingId() {
        return "";
    }
}
