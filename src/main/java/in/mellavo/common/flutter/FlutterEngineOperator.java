/*
 * Connects one running Flutter engine to native Android code. On construction it opens a method
 * channel and a string message channel on the engine's Dart executor. It registers one handler
 * that sends each Dart method call, by name, to a native helper and answers through the call's
 * result. It then queues a config JSON built from the current user and asks the queue to process
 * it with this instance. Queued items come back through process: plain items go to Dart over the
 * message channel on the UI thread, and items marked as activity starts launch the view class
 * reflectively with the item as its initial params.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.WordleMiniGame;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.offerwall.Offerwall;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.InAppMessaging;
import in.mellavo.common.PSMiniGames;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Profile;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.payments.Payments;
import in.mellavo.crux.compliance.ComplianceBridge;
import in.mellavo.pspn.XPromoIgniteHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class FlutterEngineOperator implements FlutterChannelCriticalQueue.QueueProcessor {
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";
    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";

    private final Activity activity;
    private final FlutterEngineInfo engineInfo;
    private final FlutterChannelCriticalQueue channelQueue;
    /**
     * Both channel fields stay null until initializeChannels runs; the constructor calls it, so
     * sendData can use messageChannel safely once the object exists.
     */
    private BasicMessageChannel<String> messageChannel;
    private MethodChannel methodChannel;
    /**
     * Only used reflectively, to find a static startActivity(Context, FlutterEngineOperator,
     * String); it is never instantiated here.
     */
    private final Class<?> viewClass;


    public FlutterEngineOperator(Activity context, FlutterEngineInfo engineInfo, FlutterChannelCriticalQueue queue, Class<?> viewClass) {
        this.activity = context;
        this.engineInfo = engineInfo;
        this.channelQueue = queue;
        this.viewClass = viewClass;
        // Runs last so every field is already set when processQueue hands this instance to the
        // queue, which may call process during construction.
        initializeChannels();
    }

    private void invokeActivityStart(String initialParams) {
        try {
            // The pending flag is set before the reflective call so it is already true when the
            // activity starts; any lookup or invoke exception is swallowed and never reaches the
            // caller.
            FlutterBaseActivity.setIsFlutterActivityStartPending(true);
            Method m = viewClass.getMethod("startActivity", Context.class, FlutterEngineOperator.class, String.class);
            // The receiver is null because startActivity is looked up as a static method; this
            // operator is passed along so the new activity can send data through it.
            m.invoke(null, activity, this, initialParams);
        } catch (Exception ignored) {
        }
    }

    public FlutterEngine getEngine() {
        return engineInfo.getEngine();
    }

    public void initializeChannels() {
        DartExecutor dartExecutor = engineInfo.getEngine().getDartExecutor();
        methodChannel = new MethodChannel(dartExecutor, FLUTTER_METHOD_CHANNEL);
        messageChannel = new BasicMessageChannel<>(dartExecutor, FLUTTER_MESSAGE_CHANNEL, StringCodec.INSTANCE);

        // One handler serves every call on the method channel. call.argument reads a key from map
        // arguments, and each cast throws ClassCastException if Dart sends another type.
        methodChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            Log.i("FlutterBridge", "On method call triggered:" + method);
            switch (method) {
                case "startPurchase":
                    String skuName = (String) call.argument("name");
                    String type = (String) call.argument("type");
                    String puzzleCategory = (String) call.argument("puzzle");
                    Payments.startPurchase(skuName, type,puzzleCategory);
                    break;
                case "acceptPrivacyPolicy":
                    try {
                        User.get().acceptPrivacyPolicy();
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                // Six names share one handler, which gets the whole call and can tell them apart
                // by call.method; its return value becomes the reply.
                case "PSContent":
                case "LetterHunt":
                case "LetterRush":
                case "WordSearch":
                case "XWordSearch":
                case "Boggle":
                    result.success(PSMiniGames.handleDartCall(call));
                    break;
                case "Profile":
                    result.success(Profile.handleDartCall(call));
                    break;
                case "WordleGame":
                    result.success(WordleMiniGame.handleDartCall(call));
                    break;
                case "pspn":
                    // Unlike most cases, this handler receives result itself, so the reply is up
                    // to it.
                    XPromoIgniteHandler.handleDartCall(call, result);
                    break;
                case "mediation":
                    boolean mediationResult = Mediation.getMediationInstance().handleDartCall(call);
                    Log.i("FlutterBridge", "Handling dart call for mediation:" + mediationResult);
                    result.success(mediationResult);
                    break;
                case "PSXpromoAds":
                    PSXpromoAds.handleDartCall(call);
                    break;
                case "experiment":
                    String experimentName = (String) call.argument("name");
                    String variant = Experiment.getChosenVariant(experimentName);
                    Log.i("FlutterBridge", "Handling dart call for experiment variant:" + variant);
                    result.success(variant);
                    break;
                case "showSecondLayer":
                    try {
                        // A failure here is only logged, so the JS callback and the true reply
                        // below still happen.
                        ComplianceBridge.showCMPSecondLayer();
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    Util.sendJSCallBack("complianceHandlerObj.checkAndSetGameSpecificFlowsOnSecondLayerCallback", "");
                    result.success(true);
                    break;
                case "offerwall":
                    result.success(Offerwall.getInstance().handleOfferwallDartCall(call));
                    break;
                case "psUtil":
                    result.success(PSUtil.handleDartCall(call));
                    break;
                case "sendTrackingFlutter":
                    String categoryName = (String) call.argument("k");
                    String paramName = (String) call.argument("p");
                    String category = (String) call.argument("c");
                    String subCategory = (String) call.argument("s");
                    String idType = (String) call.argument("o");
                    String curDate = (String) call.argument("f");
                    String groupName = (String) call.argument("g");
                    String size = (String) call.argument("co");
                    String appName = (String) call.argument("app");

                    // Optional fields get defaults: sub category and app name become "", and size
                    // becomes "1" when null or empty, so a call with no "co" key is tracked with a
                    // count of "1".
                    if (subCategory == null) {
                        subCategory = "";
                    }

                    if (size == null || size.equals("")) {
                        size = "1";
                    }

                    if (appName == null) {
                        appName = "";
                    }
                    try {
                        // The order differs from the order read above: subCategory goes after
                        // groupName, and size and appName come last.
                        Track.trackCounter(categoryName, paramName, category, idType, curDate, groupName, subCategory, size, appName);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateNameEmail":
                    String name = (String) call.argument("name");
                    String email = (String) call.argument("email");
                    try {
                        User.get().updateNameEmail(name, email);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateAgeRange":
                    String min = (String) call.argument("cmin");
                    String max = (String) call.argument("cmax");
                    try {
                        User.get().updateAgeRange(min, max);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateChosenCountry":
                    String cc = (String) call.argument("cc");
                    try {
                        User.get().updateChosenCountry(cc);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "showVideo":
                    GameSpecific.showVideo();
                    break;
                case "flutterOnPause":
                    result.success(Util.handleFlutterAppPause());
                    break;
                case "initializeCustomView":
                    // An empty payload with isActivity true makes sendData start the view class's
                    // activity with "" as initial params, not send a message.
                    sendData("", true);
                    result.success(null);
                    break;
                case "storeInitDone":
                    GameSpecific.storeInitDone();
                    break;
                case "showOrHideFlutterBanner":
                    FlutterViewActivity.showOrHideBanner((Boolean) call.argument("showBanner"));
                    break;
                case "data_privacy":
                    try {
                        // The whole arguments object is turned into a string; if it is null,
                        // toString throws NullPointerException, which is caught and sent back as
                        // an error reply.
                        PSPrivacy.sendDataPrivacyStatesToGame(call.arguments.toString());
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "safeMode":
                    Util.sendJSCallBack("safeModeHandlerObj.safeModeTicketCreationResponse", "");
                    result.success(true);
                    break;
                case "showNativeToast":
                    PSUtil.showMessage((String) call.argument("msg"));
                    result.success(null);
                    break;
                case "logFlutterException":
                    String errMsg = (String) call.argument("e");
                    String stackTrace = (String) call.argument("s");
                    // The raw trace is reported first. Then a native Exception carrying the Dart
                    // message gets a one-frame trace parsed from the trace's first line.
                    Analytics.sendReport(stackTrace);
                    Exception e = new Exception(errMsg);

                    try {
                        if (stackTrace.length() > 0) {
                            String[] lines = stackTrace.split("\n");
                            String errorLine = lines[0].replace("#0", "").replace(" ", "");
                            String[] elements = errorLine.split("[\\(\\)\\:]+");
                            if (elements.length >= 4) {
                                String[] methodDetails = elements[0].split("\\.");
                                if (methodDetails.length >= 2) {
                                    // Only the first two dotted parts are used, so "A.B.c" gives
                                    // class A and method B. A non-numeric line part throws, and
                                    // the catch leaves the exception's default trace.
                                    StackTraceElement[] trace = new StackTraceElement[]{new StackTraceElement(methodDetails[0], methodDetails[1], elements[2], Integer.parseInt(elements[3]))};
                                    e.setStackTrace(trace);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // The exception is logged and the reply is success whether or not parsing
                    // worked.
                    Analytics.logException(e);
                    result.success(1);
                    break;
                case "getBatteryLevel":
                    int batteryLevel = PSUtil.getBatteryLevel();
                    // A negative value from getBatteryLevel (BatteryManager gives Integer.MIN_VALUE)
                    // means the level is unavailable.
                    if (batteryLevel >= 0) {
                        result.success(batteryLevel);
                    } else {
                        result.error("UNAVAILABLE", "Battery level not available.", null);
                    }
                    break;
                case "IAM":
                    result.success(InAppMessaging.handleDartCall(call));
                    break;
                case "showOfferwall":
                    String src = (String) call.argument("src");
                    String trackSpecies= (String) call.argument("trackSpecies");
                    // The offerwall is shown only when one is available. Either way a counter is
                    // tracked with "view" or "not_ready", plus the Dart-supplied source and
                    // species.
                    if (Offerwall.getInstance().hasAnyOfferwall()) {
                        Offerwall.getInstance().showAnyOfferwallAvailable();
                        Track.trackCounterNative("ad_tracking",  "offerwall", "view", src, "", "", trackSpecies, "1", "");
                    } else {
                        PSUtil.showMessage("Offerwall not ready");
                        Track.trackCounterNative("ad_tracking",  "offerwall", "not_ready", src, "", "", trackSpecies, "1", "");
                    }
                    break;
                default:
                    // Names not matched above go to PSPNFlutterBridge; a false return means it did
                    // not take the call, so Dart gets notImplemented.
                    boolean res = PSPNFlutterBridge.handleDartCall(call,result);
                    if(!res){
                        result.notImplemented();
                    }
                    break;
            }
        });
        // Each value is joined with "" so it is stored as a string; a null field becomes "null".
        // If reading the user throws, the keys put so far are kept and the partial object is still
        // queued.
        JSONObject data = new JSONObject();
        try {
            User user = User.get();
            data.put("route", "config");
            data.put("g", "8");
            data.put("c", "0");
            data.put("pi", user.getPsId() + "");
            data.put("email", user.getEmail() + "");
            data.put("createdAt", user.getCreated() + "");
            data.put("tr", user.getTrackingRefId() + "");
            data.put("gi", user.getGameUserInfoHash() + "");
        } catch (Exception wag) {

        }
        this.channelQueue.addToQueue(data.toString(), false, true);
        // The queue calls back into process with this instance for each item it releases.
        this.channelQueue.processQueue(this);
    }

    @Override
    public void process(FlutterChannelCriticalQueue.CriticalInfo info) {
        // Forwards the queued payload and its activity flag unchanged, so queued and direct sends
        // take the same path.
        this.sendData(info.params, info.isActivity);
    }

    public void sendData(String data, boolean isActivity) {
        if (isActivity) {
            invokeActivityStart(data);
        } else {
            // Platform channel messages must be sent on the main thread, so the send is posted
            // there; the call returns before the message is delivered.
            activity.runOnUiThread(() -> {
                messageChannel.send(data);
            });
        }
    }
}
