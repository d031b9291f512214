/*
 * Answers method-channel calls from the Dart side of a Flutter app by switching on the call's
 * method name, reading named arguments from the call and passing them to static helpers for
 * cross-game data, quest notifications, URL and app launching, and installed-app checks. Each case
 * ends by calling result.success, usually with null, and returning true. An unrecognised name
 * returns false without touching result, leaving the caller to report it as unhandled.
 */
package in.mellavo.common.flutter;

import in.mellavo.GameSpecific;
import in.mellavo.PSPNGameSpecific;
import in.mellavo.common.PSUtil;
import in.mellavo.pspn.Quests;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class PSPNFlutterBridge
{

  /**
   * @return FALSE: App should report unhandled error ; TRUE: Handled: success/error
   */
  public static boolean handleDartCall(MethodCall pspnCall, MethodChannel.Result result)
  {
    String method = pspnCall.method;
    switch(method)
    {
      case "shareDataBetweenGames":
        PSPNGameSpecific.shareDataBetweenGames(pspnCall.<String>argument("allGamesData"), pspnCall.<String>argument("crossGameProgress"));
        result.success(null);
        return true;
      case "gettingSharedData":
        PSPNGameSpecific.gettingSharedData(pspnCall.<String>argument("androidBundleIds"), pspnCall.<String>argument("androidGameIds"));
        result.success(null);
        return true;
      case "launchUrl":
        PSUtil.openUrl(pspnCall.<String>argument("url"));
        result.success(null);
        return true;
      // The Integer and Boolean arguments are unboxed into the primitive parameters of
      // saveNotifData, which writes the file that Quests.load reads first.
      case "updateQuestNotifs":
        /* Data Types
         * int dailyQuestUnlockTime
         * boolean shouldShowDailyQuestNotif
         * boolean isDailyQuestCompleted
         */
        Quests.saveNotifData(
            pspnCall.<Integer>argument("dailyQuestUnlockTime"),
            pspnCall.<Boolean>argument("shouldShowDailyQuestNotif"),
            pspnCall.<Boolean>argument("isDailyQuestCompleted"));
        result.success(null);
        return true;
      case "launchAnotherApp":
        /* Data Types
         * String bundleId
         */
        PSUtil.launchAnotherGame(pspnCall.<String>argument("bundleId"));
        result.success(null);
        return true;
      case "areAnyOfTheAppsAvailable":
        String listOfAppsIds = pspnCall.<String>argument("listOfApps");
        result.success(PSPNGameSpecific.areAnyOfTheAppsAvailable(listOfAppsIds));
        return true;
      case "onPspnModuleInteracted":
        GameSpecific.sendCallBack(
        pspnCall.<String>argument("method"),
        pspnCall.<String>argument("args"));
        result.success(null);
        return true;
      case "getInstalledApps":
        // Both arguments are comma-separated lists paired by position; split with limit -1 keeps
        // trailing empty entries, so "a,b," yields three items and the two arrays stay aligned.
        String[] bundleIdsArr = pspnCall.<String>argument("bundleIds").split(",", -1);
        String[] gameIdsArr = pspnCall.<String>argument("gameIds").split(",", -1);
        List<String> returnArr = new ArrayList<String>();
        for(int i = 0; i < bundleIdsArr.length; i++)
        {
          if(PSUtil.isAppInstalled(bundleIdsArr[i]))
          {
            // Returns the game id at the same index as the installed bundle id; for example,
            // bundle ids "x,y" with game ids "1,2" and only y installed give ["2"].
            returnArr.add(gameIdsArr[i]);
          }
        }
        result.success(returnArr);
        return true;
    }
    return false;
  }
}
