/*
 * Flutter screen that shows an engine handed to it through static fields. startActivity stores the
 * operator and the initial JSON params before launching. provideFlutterEngine then returns that
 * operator's engine, and configureFlutterEngine sends the params once the engine is attached. Each
 * lifecycle callback posts a state message through the same operator. onCreate registers the
 * activity with Mediation and adds a banner when FlutterBridge says one should show.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

import io.flutter.embedding.engine.FlutterEngine;

import org.json.JSONObject;

public class FlutterViewActivity extends FlutterBaseActivity {
  /**
   * Static because the activity instance that gets launched reads them; each startActivity call
   * overwrites them.
   */
  private static String params;
  private static FlutterEngineOperator engineOperator;

  private static void addBannerToFlutterView(Activity activity) {
    Mediation.getMediationInstance().setMFlutterActivity(activity);
    Mediation.getMediationInstance().addBannerToFlutterView();
  }

  public static void launchActivity(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    // A null intent is ignored rather than passed to startActivity.
    if (intent == null) return;
    context.startActivity(intent);
  }

  public static void showOrHideBanner(boolean status) {
    Mediation.getMediationInstance().showOrHideFlutterScreenBanner(status);
  }

  public static void startActivity(Context context, FlutterEngineOperator operator, String initialParams) {
    // The field is assigned before the null check, so a null operator also clears the previous
    // one; params stay unchanged and no activity starts.
    engineOperator = operator;

    if(engineOperator == null) {
      return;
    }

    params = initialParams;
    Intent intent = new Intent(context, FlutterViewActivity.class);
    launchActivity(context, intent);
    Log.i("FlutterBridge", "About to send to flutter - ");
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.i("FlutterBridge", "About to send to flutter pause - ");
    updateFlutterState("psUtil", "onPause");
  }

  @Override
  protected void onRestart() {
    // Sent before super.onRestart, unlike the other callbacks, which send after the framework has
    // handled the event.
    updateFlutterState("psUtil", "onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.i("FlutterBridge", "About to send to flutter resume - ");
    updateFlutterState("psUtil", "onResume");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.i("FlutterBridge", "About to send to flutter start - ");
    updateFlutterState("psUtil", "onStart");
  }

  @Override
  protected void onStop() {
    super.onStop();
    updateFlutterState("psUtil", "onStop");
  }

  /**
   * Same message shape as FlutterBridge.sendStateToFlutterModule, but it goes straight to this
   * screen's operator. With no operator the message is built and not sent.
   */
  protected void updateFlutterState(String route, String action) {
    JSONObject mesage = new JSONObject();
    try {
      mesage.put("route", route);
      mesage.put("action", action);
      mesage.put("appActive", PSUtil.isOnAnyAppActivity());

      if (engineOperator != null) {
        engineOperator.sendData(mesage.toString(), false);
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    Log.i("FlutterBridge", "About to send to flutter 1 - ");

    // Null or empty params are not sent.
    if (engineOperator != null && params != null && !params.isEmpty()) {
      engineOperator.sendData(params, false);
    }
  }

  @Nullable
  @Override
  public FlutterEngine provideFlutterEngine(@NonNull Context context) {
    Log.i("FlutterBridge", "About to send to flutter provideFlutterEngine - ");

    // Returns null when startActivity has not stored an operator.
    return engineOperator != null ? engineOperator.getEngine() : null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Mediation.getMediationInstance().setMFlutterActivity(this);

    // The flag read here is the one the four-argument FlutterBridge send sets.
    if (FlutterBridge.getShouldShowBanner()) {
      addBannerToFlutterView(this);
    }
  }
}
