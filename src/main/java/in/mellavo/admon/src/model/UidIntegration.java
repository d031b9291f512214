/*
 * Obtains a UID2 advertising token for a consenting user from a normalized, hashed email, and
 * hands it to the ad networks listed in runtime data. The lazily created singleton runs init,
 * which checks the experiment variant, email, consent and runtime data, picks the staging or
 * production config, then initializes UID2Manager. Its on-initialized callback runs
 * updateAdvertisingToken, which reuses an existing token or processes the email and calls
 * checkIdentityStatus to generate one. The ends of that chain, plus a 10-second timer, call
 * onUidProcessComplete to clear the OblatecSdkInitPending flag and update audio ad eligibility.
 * Callers then read the token through getUidToken or setUidTokenToNetworks.
 */
package in.mellavo.admon.src.model;

import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.inmobi.sdk.InMobiSdk;
import com.mobilefuse.sdk.MobileFuseTargetingData;
import com.uid2.UID2Manager;
import com.uid2.UID2Manager.GenerateIdentityResult;
import com.uid2.data.IdentityRequest;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.audio.AudioAdHandler;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.supplemental.MediationConstants;
import in.mellavo.admon.src.supplemental.MediationUtil;
import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class UidIntegration {

    /**
     * Shared instance, created on the first call of getUidIntegrationObj or
     * initializeUidIntegrationFeature and reused afterwards.
     */
    private static UidIntegration uidIntegrationObj;
    /**
     * Set true in init only after every precondition has passed and before UID2Manager starts;
     * initializeUidIntegrationFeature checks it to skip running init again.
     */
    public boolean isUidIntegrationFeatureEligible = false;
    /**
     * Null until setUidToken stores the advertising token; getUidToken and setUidTokenToNetworks
     * treat both null and empty as no token.
     */
    private String uidToken = null;
    /**
     * Holds the raw email from the game callback, then its normalized form, then its SHA-256
     * encoding, because processUserEmail overwrites it in place.
     */
    private String userEmail = "";
    private Map<String, String> uidConfig = null;
    /**
     * Network codes split from runtime data; while this is empty, getUidToken returns an empty
     * string for every network and setUidTokenToNetworks sets nothing.
     */
    private String[] eligibleNetworks = new String[0];

    UidIntegration() {
    }

    private void checkIdentityStatus() {
        try {
            // The identity status is compared through its string form, so only a status printing
            // exactly OPT_OUT skips generation.
            String str = String.valueOf(UID2Manager.getInstance().getCurrentIdentityStatus());
            // user has opted out, no identity is generated
            if (str.equals("OPT_OUT")) {
                onUidProcessComplete();
                return;
            }

            // Runs when generateIdentity reports back; whatever the result, it ends with
            // onUidProcessComplete so waiting ad setup is released.
            Function1<GenerateIdentityResult, Unit> resultCallback = result -> {
                if (result instanceof GenerateIdentityResult.Success) {
                    // Token was generated or fetched successfully from UID web service
                    Track.trackCounter("ad_tracking_id", "uid", "generate_identity", "", "success", str, "", "", "");

                    //request advertising token now
                    String advertisingToken = UID2Manager.getInstance().getAdvertisingToken();
                    // A successful generation can still leave no advertising token; that case is
                    // tracked as a failure and uidToken stays null.
                    if (advertisingToken != null) {
                        setUidToken(advertisingToken);
                    } else {
                        Track.trackCounter("ad_tracking_id", "uid", "advertising_token", "", "fail", "", "", "", "");
                    }
                } else if (result instanceof GenerateIdentityResult.Error) {
                    GenerateIdentityResult.Error fail = (GenerateIdentityResult.Error) result;
                    Log.d("DTC", "mediation log: uid: Identity generation failed: " + fail.getEx());
                    Track.trackCounter("ad_tracking_id", "uid", "generate_identity", "", "fail", fail.getEx().toString(), "", "", "");
                }
                onUidProcessComplete();
                return Unit.INSTANCE;
            };

            // generate using email
            IdentityRequest.Email emailRequest = new IdentityRequest.Email(userEmail);

            //pass call to generate_identity now
            UID2Manager.getInstance().generateIdentity(
                    emailRequest,
                    Objects.requireNonNull(uidConfig.get("subscriptionId")),
                    Objects.requireNonNull(uidConfig.get("publicKey")),
                    resultCallback
            );
        } catch (Exception e) {
            // If uidConfig lacks subscriptionId or publicKey, requireNonNull throws before the
            // request and no callback runs; onUidProcessComplete then comes only from the
            // 10-second timer in init.
            Analytics.logException(e);
        }
    }

    private void getSha256HashedEncodedEmail() {
        // Must run after normalizeUserEmail, since the hash is taken of the exact normalized
        // string.
        userEmail = MediationUtil.getSha256HashedEncodedEmail(userEmail);
    }

    public static UidIntegration getUidIntegrationObj() {
        if (uidIntegrationObj == null) {
            // initializeUidIntegrationFeature both creates the instance and runs init, so the
            // first call here also starts the whole UID flow.
            initializeUidIntegrationFeature();
        }
        return uidIntegrationObj;
    }

    private void init() {
        int variant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_uid_integration");
        // Variant 0 leaves the feature off. loadRuntimeData later reads data only for variants 1
        // and 2, so other values reach it with empty runtime data.
        if (variant == 0) {
            //user in control, feature not needed to be enabled
            Log.d("DTC", "mediation log: uid: user in control, Returning");
            return;
        }
        userEmail = Mediation.getInstance().gameSpecificAdmonCallback.getUserEmail();

        if (userEmail == null || userEmail.isEmpty()) {
            Log.d("DTC", "mediation log: uid: user Email not Available, Returning");
            return;
        }

        if (!Mediation.getInstance().getConsentStatusFlag()) {
            return;
        }

        if (!loadRuntimeData()) {
            return;
        }

        // Test mode selects the staging config map; the chosen map is later read for url,
        // subscriptionId and publicKey, each passed through requireNonNull.
        if (AdsGameSpecific.shouldEnableTestMode()) {
            uidConfig = MediationConstants.UID_STAGING_CONFIG;
        } else {
            uidConfig = MediationConstants.UID_PROD_CONFIG;
        }

        // Setting eligibility before UID2Manager.init means shouldWaitForUidToken returns true
        // from here until a token is stored, provided consent holds.
        isUidIntegrationFeatureEligible = true;
        Log.d("DTC", "mediation log: uid: starting Feature for user");

        // stop waiting for the UID process after a timeout
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        // After 10 seconds onUidProcessComplete runs regardless of progress. Because it acts only
        // while the pending flag is set and then clears it, a later completion from a callback
        // does nothing more.
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                onUidProcessComplete();
            }
        }, 10, TimeUnit.SECONDS);
        // shutdown still lets the already scheduled delayed task run, then lets the executor
        // thread end.
        executorService.shutdown();

        try {
            Track.trackCounter("ad_tracking_id", "uid", "init_request", "", "", "", "", "", "");
            UID2Manager.init(
                    Mediation.getInstance().getMActivity(),
                    Objects.requireNonNull(uidConfig.get("url"))
            );

            Function0<Unit> updateAdvertisingToken = () -> {
                Track.trackCounter("ad_tracking_id", "uid", "init_status", "", "success", "", "", "", "");
                updateAdvertisingToken();
                return Unit.INSTANCE;
            };

            // Token lookup and generation start only from this callback, not directly after init
            // returns.
            UID2Manager.getInstance().setOnInitialized(updateAdvertisingToken);

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Returns at once only when an instance already exists and is eligible; otherwise init runs
     * again, so repeated calls retry until all preconditions pass.
     */
    public static void initializeUidIntegrationFeature() {
        // An object that getUidIntegrationObj built before consent is ineligible; it is set up again.
        if (uidIntegrationObj != null && uidIntegrationObj.isUidIntegrationFeatureEligible) {
            return;
        }
        if (uidIntegrationObj == null) {
            uidIntegrationObj = new UidIntegration();
        }
        uidIntegrationObj.init();
    }

    private boolean loadRuntimeData() {
        try {
            // The same experiment variant that init read selects which runtime-data key is used.
            int variant = Mediation.getInstance().gameSpecificAdmonCallback.getExperimentVariant("admon_uid_integration");
            String runtimeData = "";
            if (variant == 1) {
                runtimeData = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_uid_integration_var1");

            } else if (variant == 2) {
                runtimeData = Mediation.getInstance().gameSpecificAdmonCallback.getRuntimeData("admon_uid_integration_var2");
            }
            if (!MediationUtil.isStringValid(runtimeData)) {
                return false;
            }
            Log.d("DTC", "mediation log: uid: runtimeData " + runtimeData);
            // runtimeData is read as networks before a colon: for "al|im:xyz", token[0] is
            // "al|im", giving eligibleNetworks [al, im], and the text after the colon is not used.
            String[] token = runtimeData.split(":");
            // String.split drops trailing empty pieces, so data made only of colons, such as ":",
            // yields a zero-length array and the feature stays off.
            if (token.length < 1) {
                //don't enable feature in this case
                return false;
            }
            String eligibleNetworks = token[0];
            // If isStringValid rejects the first piece, the method still returns true with
            // eligibleNetworks left as it was.
            if (MediationUtil.isStringValid(eligibleNetworks)) {
                this.eligibleNetworks = eligibleNetworks.split("\\|");
                Log.d("DTC", "mediation log: uid: eligibleNetworks " + Arrays.toString(this.eligibleNetworks));
            }
            return true;
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return false;
    }

    private void normalizeUserEmail() {

        //trim the email and convert it to lower-case
        userEmail = userEmail.trim();
        userEmail = userEmail.toLowerCase(Locale.ROOT);

        /*
        Gmail specific checks after lower-casing:-
          Ignoring all dots in the email
          Ignoring anything after +
        */

        //check if its gmail
        boolean isGmailEmail = userEmail.endsWith("@gmail.com");
        //IF GMAIL
        if (isGmailEmail) {
            int playerEmailLength = userEmail.length();
            //strip the domain and remove dots
            String removeWebDomain = userEmail.substring(0, playerEmailLength - 10);
            String removeAdditionalData = removeWebDomain.replace(".", "");

            //ignore anything after plus
            int plusIndex = removeAdditionalData.indexOf("+");
            if (plusIndex != -1) {
                removeAdditionalData = removeAdditionalData.substring(0, plusIndex);
            }
            //final normalized this is what we set
            userEmail = removeAdditionalData + "@gmail.com";
        }
    }

    private void onUidProcessComplete() {
        // The flag check means the timer and the UID callbacks may all call this, but
        // updateAdsEligibility runs only once for each time the flag is set.
        if (Mediation.getInstance().getFeatureController().getIsOblatecSdkInitPending()) {
            Mediation.getInstance().getFeatureController().setIsOblatecSdkInitPending(false);
            AudioAdHandler.getAudioAdHandler().updateAdsEligibility();
        }
    }

    private void processUserEmail() {
        //normalize
        normalizeUserEmail();
        Log.d("DTC", "mediation log: uid: Normalized User Email is: " + userEmail);

        //SHA-256 Hashing and Encoding
        getSha256HashedEncodedEmail();
        Log.d("DTC", "mediation log: uid: Final encoded email is: " + userEmail);
    }

    private void setUidToken(String advertisingToken) {
        // uidToken is assigned before the try, so the token is kept even if re-setting the current
        // identity throws.
        uidToken = advertisingToken;
        try {
            if (UID2Manager.getInstance().getCurrentIdentity() != null) {
                UID2Manager.getInstance().setIdentity(UID2Manager.getInstance().getCurrentIdentity());
            }
            Log.d("DTC", "mediation log: uid: UID token Assignment Complete");
            Track.trackCounter("ad_tracking_id", "uid", "advertising_token", "", "success", "", "", "", "");
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
    }

    private void updateAdvertisingToken() {
        try {
            //check if advertising token already available
            String advertisingToken = UID2Manager.getInstance().getAdvertisingToken();
            // A token already held by UID2Manager is reused, and email processing and identity
            // generation are skipped.
            if (advertisingToken != null) {
                setUidToken(advertisingToken);
                onUidProcessComplete();
                return;
            }
            processUserEmail();

            // An empty email after processing ends the flow without calling generateIdentity.
            if (userEmail.isEmpty()) {
                onUidProcessComplete();
                return;
            }

            checkIdentityStatus();
        } catch (Exception exception) {
            // Any failure still calls onUidProcessComplete, so waiting ad setup is not held until
            // the timer fires.
            Analytics.logException(exception);
            onUidProcessComplete();
        }
    }

    public boolean getIsUidFeatureEligible() {
        // Consent is re-read on every call, so withdrawing consent after init makes the feature
        // ineligible and hides the token without resetting any state.
        return isUidIntegrationFeatureEligible && Mediation.getInstance().getConsentStatusFlag();
    }

    //get UidToken if the given network is eligible, otherwise empty

    public String getUidToken(String networkName) {
        if (getIsUidFeatureEligible() && isValidUidTokenAvailable()) {
            // The network name must equal an entry of eligibleNetworks exactly, for example "al";
            // any miss returns an empty string rather than null.
            if (uidToken != null && Arrays.asList(eligibleNetworks).contains(networkName)) {
                Log.d("DTC", "mediation log: uid: getUidToken for " + networkName + " " + uidToken);
                return uidToken;
            } else {
                Log.d("DTC", "mediation log: uid: getUidToken is null or network is not eligible " + networkName);
            }
        } else {
            Log.d("DTC", "mediation log: uid: either feature is off or token is not generated yet " + networkName);
        }
        return "";
    }

    public boolean isValidUidTokenAvailable() {
        return uidToken != null && !uidToken.isEmpty();
    }

    public void setUidTokenToNetworks() {
        if (getIsUidFeatureEligible() && isValidUidTokenAvailable()) {
            try {
                // Each network code found in eligibleNetworks enables one SDK call; an exception
                // from one call skips the calls after it.
                if (Arrays.asList(eligibleNetworks).contains("al")) {
                    AppLovinSdk.getInstance(Mediation.getInstance().getMActivity()).getSettings().setExtraParameter("uid2_token", uidToken);
                }
                if (Arrays.asList(eligibleNetworks).contains("im")) {
                    JSONObject data = new JSONObject();
                    data.put("uidapi.com", uidToken);
                    InMobiSdk.setPublisherProvidedUnifiedId(data);
                }
                if (Arrays.asList(eligibleNetworks).contains("mf")) {
                    MobileFuseTargetingData.setExtendedUserId("uidapi.com", uidToken);
                }
            } catch (Exception e) {
                Analytics.logException(e);
            }
        } else {
            Log.d("DTC", "mediation log: uid: either feature is off or token is not generated yet");
        }
    }

    public boolean shouldWaitForUidToken() {
        // True from the moment init marks the feature eligible until a non-empty token is stored;
        // it is false whenever consent is withdrawn.
        return getIsUidFeatureEligible() && !isValidUidTokenAvailable();
    }

}
