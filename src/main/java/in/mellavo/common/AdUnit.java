/*
 * Holds one ad unit's configuration (sequence, name, mediation and ad types, unit id, three track
 * strings) along with per-unit timing and retry state. createFromJSONStr builds it from the JSON
 * that getJSONObject writes. A null input, a missing required key or a parse error yields an
 * instance with every field at its default (zeros and nulls). The timing values only make sense in
 * order: setAdRequestTime, then setAdLoadTime, then the elapsed-time getters. Timing and retry
 * state are not serialized.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.Util;

import org.json.JSONObject;

public class AdUnit {
    private int sequence;// sequence number
    private String name;
    private int mediationAdType;
    private String adUnitId;
    private String trackP;
    private String trackG;
    private String trackC;
    private int psAdType;
    private long adRequestTime = 0; // time at which the ad is requested.
    private long adLoadTime = 0; // time at which the ad load is completed.
    private int retryAttempt = 0; //retry attempt

    /**
     * Every key except trackC is required: getInt or getString throws on a missing key, and that
     * lands in the catch. Because put drops null values, an AdUnit with a null name, adUnitId,
     * trackP or trackG does not survive a round trip and parses back as an empty instance.
     */
    public static AdUnit createFromJSONStr( String jsonString )
    {
        if (null==jsonString) return new AdUnit();

        try {
            JSONObject obj = new JSONObject(jsonString);
            int sequence = obj.getInt("sequence");
            String name = obj.getString("name");
            int mediationAdType = obj.getInt("mediationAdType");
            int psAdType = obj.getInt("psAdType");
            String adUnitId = obj.getString("adUnitId");
            String trackP = obj.getString("trackP");
            String trackG = obj.getString("trackG");
            // A null trackC is left out by getJSONObject, so a missing key reads back as null.
            String trackC = obj.optString("trackC", null);
            AdUnit adUnit = new AdUnit(sequence, name, mediationAdType, adUnitId, trackP, trackG, psAdType);
            adUnit.setTrackC(trackC);
            return adUnit;
        }
        catch (Exception e)
        {
            Log.e("DTC", "ads log: Exception when parsing json string:"+e);
            return new AdUnit();
        }
    }

    private AdUnit(){
    }

    /**
     * adType is stored as psAdType. trackC is not taken here and stays null until setTrackC is
     * called.
     */
    public AdUnit(
        int sequence,
        String name,
        int mediationAdType,
        String adUnitId,
        String trackP,
        String trackG,
        int adType
        ){
        this.sequence = sequence;
        this.name = name;
        this.mediationAdType = mediationAdType;
        this.adUnitId = adUnitId;
        this.trackP = trackP;
        this.trackG = trackG;
        this.psAdType = adType;
    }

    /**
     * Gives the time elapsed since setAdRequestTime, in whatever unit Util.getCurrentTimestamp
     * uses; a request at 1000 with now at 1250 gives 250. If setAdRequestTime was never called the
     * base is 0, so the raw timestamp is returned.
     */
    public long getAdTimeToLoad()
    {
        return Util.getCurrentTimestamp()-adRequestTime;
    }

    public long getAdTimeToShow()
    {
        return Util.getCurrentTimestamp()-adLoadTime;
    }

    public void setAdLoadTime()
    {
        this.adLoadTime = Util.getCurrentTimestamp();
    }

    public void setAdRequestTime()
    {
        this.adRequestTime = Util.getCurrentTimestamp();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        // A failing put is swallowed, so the caller may get a partly filled object.
        try{
            obj.put("sequence", this.sequence);
            obj.put("name", this.name);
            obj.put("mediationAdType", this.mediationAdType);
            obj.put("adUnitId", this.adUnitId);
            obj.put("trackP", this.trackP);
            obj.put("trackG", this.trackG);
            obj.put("trackC", this.trackC);
            obj.put("psAdType", this.psAdType);
        }
        catch (Exception e){}
        return obj;
    }

    public int getMediationAdType() {
        return mediationAdType;
    }

    public String getName() {
        return name;
    }

    public int getPsAdType() {
        return psAdType;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    public int getSequence() {
        return sequence;
    }

    public String getTrackC() {
        return trackC;
    }

    public String getTrackG() {
        return trackG;
    }

    public String getTrackP() {
        return trackP;
    }
    public void incRetryAttempt()
    {
        retryAttempt +=1;
    }

    public void resetRetryAttempt()
    {
        retryAttempt = 0;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setTrackC(String trackC) {
        this.trackC = trackC;
    }
}
