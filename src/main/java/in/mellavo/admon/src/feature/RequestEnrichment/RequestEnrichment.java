/*
 * Collects external user ids built from a hashed email through the InMobi unified-id service and
 * hands them to the Vungle, MobileFuse and BidMachine SDKs before ad requests. initialize checks
 * the CMP variant, the email, consent, the experiment runtime and limit-ad-tracking. It then loads
 * any ids saved in shared preferences and starts generation. Generation initializes the InMobi SDK
 * if needed and fetches ids; buildIdMap stores each recognised source under a short key ("lr",
 * "ep", "id5", "li") in enrichmentIds, which the network senders and persistence share. Init and
 * fetch failures each get one retry after five seconds on a Timer.
 */
package in.mellavo.admon.src.feature.RequestEnrichment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.inmobi.unifiedId.InMobiUnifiedIdInterface;
import com.inmobi.unifiedId.InMobiUnifiedIdService;
import com.inmobi.unifiedId.InMobiUserDataModel;
import com.inmobi.unifiedId.InMobiUserDataTypes;
import com.mobilefuse.sdk.MobileFuseTargetingData;
import com.vungle.ads.VungleAds;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.Track;

import io.bidmachine.BidMachine;
import io.bidmachine.ExternalUserId;
import io.bidmachine.TargetingParams;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestEnrichment {

    /**
     * Holds the parsed experiment runtime; its map from network to id titles decides which ids go
     * to which network.
     */
    public final RequestEnrichmentRuntimes requestEnrichmentRuntimes = new RequestEnrichmentRuntimes();
    private String userEmail = "";
    /**
     * Maps short source keys to the id objects returned by the service or read from storage. It is
     * package-private and is replaced as a whole when saved data is read.
     */
    JSONObject enrichmentIds= new JSONObject();
    /**
     * Each retry flag allows one delayed retry; nothing here clears it, so later failures are only
     * tracked.
     */
    private boolean idGenerateRetry = false;
    private boolean inmobiInitRetry = false;
    /**
     * Set only when initialize passes every check; sendEnrichmentIdToNetworks does nothing while
     * it is false.
     */
    private boolean requestEnrichmentFeatureEnabled = false;
    /**
     * Created on first use and then reused, so repeated sends overwrite the external id list on
     * the same params object.
     */
    private TargetingParams bidMachineTargetingParams = null;

    /**
     * Only the "lr" title has an effect for BidMachine. Its envelope string becomes the single
     * external id in a new list, which replaces any earlier list before the params are set on the
     * SDK; other titles are ignored.
     */
    private void addIdsToBidMachine(String[] eidTitles){
        Log.d("DTC","mediation log: requestEnrichment: Setting EIDs for BidMachine");
        try {
            if (eidTitles.length == 0) {
                return;
            }

            for(String title: eidTitles){
                switch (title){
                    case "lr":
                        if(enrichmentIds.has("lr")){
                            JSONObject envelope = (JSONObject) enrichmentIds.get("lr");
                            Log.d("DTC","mediation log: requestEnrichment: adding LiveRamp id for BidMachine " + envelope.getString("envelope"));
                            List<ExternalUserId> list = new ArrayList<>();
                            ExternalUserId externalUserId = new ExternalUserId("liveramp.com", envelope.getString("envelope"));
                            list.add(externalUserId);
                            if(bidMachineTargetingParams == null) {
                                bidMachineTargetingParams = new TargetingParams();
                            }
                            bidMachineTargetingParams.setExternalUserIds(list);
//                            Set your Targeting Params to BidMachine
                            BidMachine.setTargetingParams(bidMachineTargetingParams);
                        }
                }
            }
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Each supported title whose key is present in enrichmentIds is set as an extended user id
     * under its source domain. Missing keys and unknown titles are skipped, and any exception ends
     * the loop and is reported.
     */
    private void addIdsToMobileFuse(String[] eidTitles){
        Log.d("DTC","mediation log: requestEnrichment: Setting EIDs for MobileFuse");
        try {
            if (eidTitles.length == 0) {
                return;
            }

            for(String title: eidTitles){
                switch (title){
                    case "lr":
                        if(enrichmentIds.has("lr")){
                            JSONObject envelope = (JSONObject) enrichmentIds.get("lr");
                            Log.d("DTC","mediation log: requestEnrichment: adding LiveRamp id for MobileFuse");
                            MobileFuseTargetingData.setExtendedUserId("liveramp.com", envelope.getString("envelope"));
                        }
                        break;
                    case "id5":
                        if(enrichmentIds.has("id5")){
                            JSONObject envelope = (JSONObject) enrichmentIds.get("id5");
                            // After decodeID5Value the id5 entry holds the decoded object, so an
                            // entry without universal_uid is skipped; continue here moves straight
                            // to the next title.
                            if(!envelope.has("universal_uid")) {
                                continue;
                            }
                            Log.d("DTC","mediation log: requestEnrichment: adding ID5 id for MobileFuse");
                            MobileFuseTargetingData.setExtendedUserId("id5-sync.com", envelope.getString("universal_uid"));
                        }
                        break;

                    case "ep":
                        if(enrichmentIds.has("ep")){
                            JSONObject envelope = (JSONObject) enrichmentIds.get("ep");
                            Log.d("DTC","mediation log: requestEnrichment: adding ELIPSON id for MobileFuse");
                            MobileFuseTargetingData.setExtendedUserId("pubcid.org", envelope.getString("envelope"));
                        }
                        break;

                    case "li":
                        if(enrichmentIds.has("li")){
                            JSONObject envelope = (JSONObject) enrichmentIds.get("li");
                            Log.d("DTC","mediation log: requestEnrichment: adding Live Intent id for MobileFuse");
                            MobileFuseTargetingData.setExtendedUserId("liveintent.com", envelope.getString("envelope"));
                        }

                }
            }
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Only the "lr" title applies; its envelope is written into the SDK's custom first-party data
     * under "ramp_id".
     */
    private void addIdsToVungle(String[] eidTitles){
        Log.d("DTC","mediation log: requestEnrichment: Setting EIDs for Vungle");
        try {
            if (eidTitles.length == 0) {
                return;
            }
            for(String title: eidTitles){
                switch (title){
                    case "lr":
                        if(enrichmentIds.has("lr")){
                            JSONObject envelope = (JSONObject) enrichmentIds.get("lr");
                            Log.d("DTC","mediation log: requestEnrichment: adding LiveRamp id for Vungle " + envelope.getString("envelope"));

                            VungleAds.firstPartyData.getCustomData().put("ramp_id",envelope.getString("envelope"));
                        }
                }
            }
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Accepts the service response only if "ufids" is a real array or text that parses to one;
     * otherwise it returns and enrichmentIds stays unchanged.
     */
    private void buildIdMap(JSONObject enrichmentObject){
        try {
            if(enrichmentObject == null || enrichmentObject.length() == 0){
                return;
            }
            if(!enrichmentObject.has("ufids")){
                return;
            }
            Object res = enrichmentObject.get("ufids");
            JSONArray jsonArray;
            if (res instanceof JSONArray) {
                jsonArray=(JSONArray) res;
            }
            else{
                try {
                    jsonArray = new JSONArray(res.toString());
                }
                catch (JSONException e){
                    Analytics.logException(e);
                    return;
                }
            }
            Log.d("DTC","mediation log: requestEnrichment: response returned from inmobi: " + jsonArray);

            // Entries lacking src, envelope or expiry, or whose src maps to no known key, are
            // dropped. A later entry with the same key overwrites an earlier one.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(!jsonObject.has("src") || !jsonObject.has("envelope") || !jsonObject.has("expiry")){
                    continue;
                }
                String key = getIdKey(jsonObject.getString("src"));
                if(key.isEmpty()){
                    continue;
                }
                enrichmentIds.put(key,jsonObject);
            }
            // The id5 envelope is decoded before tracking, sending and saving, so the stored copy
            // already holds the decoded object.
            decodeID5Value();
            Log.d("DTC","mediation log: requestEnrichment: Final enrichment ids are: " + enrichmentIds);
            // The tracked value joins the presence of lr, ep, id5 and li with "@"; for example,
            // only lr and id5 present gives "true@false@true@false".
            Track.trackCounter(
                    "ad_tracking_id",
                    "request_enrichment",
                    "fetch",
                    "new",
                    enrichmentIds.has("lr") + "@" + enrichmentIds.has("ep") + "@" + enrichmentIds.has("id5") + "@" + enrichmentIds.has("li"),
                    "",
                    "",
                    "",
                    ""
            );
            // Sending comes before saving. Each per-network helper catches its own exceptions, so
            // a failing network does not stop the others.
            sendEnrichmentIdToNetworks();
            saveEnrichmentIds();
        }
        catch (Exception e){
            Log.d("DTC","mediation log: requestEnrichment: error in map building: " + e);
        }
    }

    /**
     * Replaces the id5 entry with the JSON object got by Base64-decoding its envelope as UTF-8. If
     * decoding or parsing fails, the original entry stays and the error is reported.
     */
    private void decodeID5Value(){
        if(enrichmentIds!=null && enrichmentIds.has("id5")){
            try{
                JSONObject envelope =(JSONObject) enrichmentIds.get("id5");
                String decodedString = new String(Base64.getDecoder().decode(envelope.getString("envelope")), StandardCharsets.UTF_8);
                enrichmentIds.put("id5",new JSONObject(decodedString));
            }
            catch (Exception e){
                Analytics.logException(e);
            }
        }
    }

    /**
     * The init path reaches generateIds only from its success callback, so ids are fetched only
     * after the SDK reports that it is ready.
     */
    private void generateEnrichmentIds(){
        if(!InMobiSdk.isSDKInitialized())
            initializeInmobiSdk();
        else
            generateIds();
    }

    private void generateIds(){
        // Without a usable hash of the email, nothing is pushed or fetched.
        String hashedEmail = MediationUtil.getSha256HashedEncodedEmail(userEmail);
        if(hashedEmail.isEmpty()){
            return;
        }

        InMobiUserDataTypes userDataTypes = new InMobiUserDataTypes.Builder().sha256(hashedEmail).build();
        InMobiUserDataModel inMobiUserDataModel = new InMobiUserDataModel.Builder().emailId(userDataTypes).build();
        Track.trackCounter("ad_tracking_id","request_enrichment","pass","","success","","","","");
        // The service is reset before the new email model is pushed, and the fetch follows the
        // push.
        InMobiUnifiedIdService.reset();
        InMobiUnifiedIdService.push(inMobiUserDataModel);

        // On the first error, one retry of generateIds is scheduled after five seconds and nothing
        // is tracked; a second error is tracked as fetch_error. On success, the response goes to
        // buildIdMap.
        InMobiUnifiedIdInterface inMobiUnifiedIdInterface = (responseObj, error) -> {
            if(error != null){
                Log.d("DTC","mediation log: requestEnrichment: Error in generation EIDs: "+ error);
                if(!idGenerateRetry) {
                    idGenerateRetry = true;
                    scheduleGenerateRetry();
                    return;
                }
                Track.trackCounter("ad_tracking_id","request_enrichment","fetch_error","","",error.toString(),"","","");
            } else {
                Log.d("DTC","mediation log: requestEnrichment: EIDs generation success response: "+ responseObj);
                buildIdMap(responseObj);
            }
        };

        Log.d("DTC","mediation log: requestEnrichment: Generating IDs now.");
        InMobiUnifiedIdService.fetchUnifiedIds(inMobiUnifiedIdInterface);
    }

    /**
     * Reports the current consent flag to the SDK init; a JSON error leaves the object empty.
     */
    private static JSONObject getConsentObject() {
        JSONObject consentObject = new JSONObject();
        try {
            Boolean consentStatus = Mediation.getInstance().getConsentStatusFlag();
            consentObject.put("partner_gdpr_consent_available", consentStatus);
        } catch (JSONException jsonException) {
            Log.d("DTC", "mediation log: requestEnrichment: getConsentObject: Exception: " + jsonException);
        }
        return consentObject;
    }

    private void initializeInmobiSdk(){
        Activity activity = Mediation.getInstance().getMActivity();
        // Init is started on the UI thread. A failed init schedules one rerun of the whole flow
        // after five seconds, and a repeat failure is only tracked.
        activity.runOnUiThread(() -> InMobiSdk.init(activity,"YOUR_INMOBI_ACCOUNT_ID", getConsentObject(), error -> {
            if (error == null) {
                Track.trackCounter("ad_tracking_id","request_enrichment","init_callback","","success","","","","");
                generateIds();
            } else {
                if(!inmobiInitRetry) {
                    inmobiInitRetry = true;
                    scheduleMainFlowRerun();
                }
                else{
                Track.trackCounter("ad_tracking_id","request_enrichment","init_callback","","fail","","","","");
                }
            }
        }));

    }


    /**
     * Variant 0, or any value other than 1 and 2, disables the feature. Variants 1 and 2 each
     * select their own runtime entry, and the result is whether that runtime loads.
     */
    private boolean loadRuntimes(){

        String testName = Experiment.getChosenVariant("admon_eid_enrichment");
        int testVar = Integer.parseInt(testName);
        String runtimeJson = "";
        if(testVar==0){
            return false;
        }else if(testVar==1){
            runtimeJson = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_eid_enrichment_var1");
        }else if(testVar==2){
            runtimeJson = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_eid_enrichment_var2");
        }
        else{
            return false;
        }
        return requestEnrichmentRuntimes.loadRequestEnrichmentRuntimes(runtimeJson);
    }

    private void readEnrichmentIdsFromLocal(){
        try {
            // Reads the same preferences file and key that saveEnrichmentIds writes. An empty
            // value means nothing was saved, and unreadable JSON is reported while the current ids
            // stay.
            SharedPreferences deviceMemory = Mediation.getInstance().getMActivity().getSharedPreferences("prefs_mediation", Context.MODE_PRIVATE);
            String jsonData = deviceMemory.getString("request_enrichment", "");
            if(jsonData.isEmpty()){
                Log.d("DTC","mediation log: requestEnrichment: No data found in local storage");
                return;
            }
            enrichmentIds=new JSONObject(jsonData);
            Track.trackCounter(
                    "ad_tracking_id",
                    "request_enrichment",
                    "fetch",
                    "saved",
                    enrichmentIds.has("lr") + "@" + enrichmentIds.has("ep") + "@" + enrichmentIds.has("id5") + "@" + enrichmentIds.has("li"),
                    "",
                    "",
                    "",
                    ""
            );
        }
        catch (Exception e){
            Log.d("DTC","mediation log: requestEnrichment: readEnrichmentIdsFromLocal: Exception: " + e);
            Analytics.logException(e);
        }
    }

    private void saveEnrichmentIds(){
        SharedPreferences deviceMemory = Mediation.getInstance().getMActivity().getSharedPreferences("prefs_mediation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = deviceMemory.edit();
        editor.putString("request_enrichment", enrichmentIds.toString());
        // apply writes to disk asynchronously, so saving does not block the callback thread.
        editor.apply();
    }

    private void scheduleGenerateRetry(){
        Log.d("DTC", "mediation log: requestEnrichment: Scheduling retry after 5 seconds");
        // Each retry creates its own Timer, and generateIds then runs on that timer's thread
        // rather than on the SDK callback thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Track.trackCounter("ad_tracking_id","request_enrichment","retry","","","","","","");
                generateIds();
            }
        }, 5000);
    }

    /**
     * Reruns generateEnrichmentIds rather than the init alone, so if the SDK became ready in the
     * meantime the ids are fetched directly.
     */
    private void scheduleMainFlowRerun(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                generateEnrichmentIds();
            }
        }, 5000);
    }

    /**
     * Matching is by substring of the lowercased source, checked in this order; for example, a src
     * of "ID5" lowercases to "id5" and returns "id5". An unknown source gives an empty string,
     * which buildIdMap skips.
     */
    public String getIdKey(String rawKey){
        String key = rawKey.toLowerCase();
        if(key.contains("id5")){
            return "id5";
        }
        if(key.contains("liveintent")){
            return "li";
        }
        if(key.contains("elipson")){
            return "ep";
        }
        if(key.contains("liveramp")){
            return "lr";
        }
        return "";
    }

    public boolean getIsRequestEnrichmentFeatureEnabled(){ return requestEnrichmentFeatureEnabled; }

    public void initialize(){

        Log.d("DTC", "mediation log: requestEnrichment: Starting feature");
        // Each check below returns early without enabling the feature; only the consent and
        // runtime failures are tracked as a failed pass.
        if (Mediation.getInstance().gameSpecificAdmonCallback.isCMPVariantUser()){
            return;
        }

        userEmail = Mediation.getInstance().gameSpecificAdmonCallback.getUserEmail();

        if(!MediationUtil.isStringValid(userEmail)) {
            Log.d("DTC", "mediation log: requestEnrichment: user email not found");
            return;
        }

        if(!Mediation.getInstance().getConsentStatusFlag()){
            Track.trackCounter("ad_tracking_id","request_enrichment","pass", "","fail","","","","");
            return;
        }

        if(!loadRuntimes()){
            Track.trackCounter("ad_tracking_id","request_enrichment","pass", "","fail","","","","");
            return;
        }

        // Limit-ad-tracking users continue only when the runtime's lat flag allows it.
        if(Mediation.getInstance().gameSpecificAdmonCallback.isLatUser()){
            if(!requestEnrichmentRuntimes.getLatFlag()){
                return;
            }
        }

        requestEnrichmentFeatureEnabled = true;

        // Saved ids are loaded first, so sends made before the new fetch finishes can use them;
        // the fetch result later adds to them or overwrites them.
        readEnrichmentIdsFromLocal();
        generateEnrichmentIds();
    }

    public void sendEnrichmentIdToNetworks(){
        if(!requestEnrichmentFeatureEnabled) {
            return;
        }
        if(enrichmentIds == null || enrichmentIds.length() == 0){
            return;
        }

        // Each network code in the runtime maps to its list of id titles; codes other than vu, mf
        // and bm are logged and skipped.
        HashMap<String, String[]> networkEIDs=requestEnrichmentRuntimes.getNetworkEIDs();

        for(String network: networkEIDs.keySet()){

            switch(network){
                case "vu":
                    addIdsToVungle(networkEIDs.get(network));
                    break;

                case "mf":
                    addIdsToMobileFuse(networkEIDs.get(network));
                    break;

                case "bm":
                    addIdsToBidMachine(networkEIDs.get(network));
                    break;

                default:
                    Log.d("DTC","mediation log: requestEnrichment: provided network not in eligible network list: " + network);
            }
        }

    }
}
