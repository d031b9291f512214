/*
 * Holds daily-quest and cross-promotion notification settings read from local storage as JSON.
 * setContext must be called before get, which creates the single shared instance on first use and
 * reloads it from storage on every call. saveNotifData and saveXpromoNotifData write the files
 * that load prefers. load falls back to an older quest file and, for promotion settings, to the
 * quest data itself. Index-based getters return defaults past the end of their lists.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.util.Log;

import in.mellavo.PSPNGameSpecific;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quests
{

  /**
   * Only checked for non-null here; get throws until it is set.
   */
  private static Context context;
  private static Quests quests;
  private boolean shouldShowDailyQuestNotif = false;
  private boolean isDailyQuestCompleted = false;
  private long dailyQuestUnlockTime = 0;
  private boolean shouldObeyGlobalNotifCap = true;
  private int xpromoNotifCap = 0;
  private JSONObject xpromoNotifInformation = new JSONObject();
  private JSONArray xpromoNotifAlarmsInformation = new JSONArray();
  private boolean shouldSetXpromoAlarm = false;
  private ArrayList<String> xpromoNotifStrings = new ArrayList<String>();
  private ArrayList<Double> xpromoNotifRewards = new ArrayList<Double>();
  private ArrayList<Integer> xpromoNotifRewardType = new ArrayList<Integer>();

  private Quests()
  {
  }

  public static Quests get() throws Exception
  {
    if(!isContextSet()) {
      throw new Exception("Quest context must be initialized before asking for game object.");
    }

    if(quests == null){
      quests = new Quests();
    }

    // Reloads on every call, so values follow the latest saved files; a false result from load is
    // ignored and the instance keeps whatever values it last held.
    quests.load();

    return quests;
  }

  public static boolean isContextSet()
  {
    return context != null;
  }

  private boolean load()
  {
    try {
      String rawData = PSPNGameSpecific.loadFromLocalStorage("notif_wc_quests.json");
      // Falls back to the older file when the preferred one is missing or empty. The fallback is
      // checked only for null, so an empty string reaches the JSON parser, throws, and is logged
      // in the catch.
      if(rawData == null || rawData.equals(""))
      {
        rawData = PSPNGameSpecific.loadFromLocalStorage("wc_quests.json");
        if(rawData == null) return false;
      }

      JSONObject dailyQuestData = new JSONObject(rawData);

      // Keys that are absent or JSON null leave the current field value unchanged rather than
      // resetting it.
      if(!dailyQuestData.isNull("shouldShowDailyQuestNotif")) {
        shouldShowDailyQuestNotif = dailyQuestData.getBoolean("shouldShowDailyQuestNotif");
      }

      if(!dailyQuestData.isNull("isDailyQuestCompleted")) {
        isDailyQuestCompleted = dailyQuestData.getBoolean("isDailyQuestCompleted");
      }

      if(!dailyQuestData.isNull("dailyQuestUnlockTime")) {
        dailyQuestUnlockTime = dailyQuestData.getLong("dailyQuestUnlockTime");
      }


      String rawDataxpromo = PSPNGameSpecific.loadFromLocalStorage("come_back_notif_wc_quests.json");

      // Promotion settings come from their own saved file when it has content, otherwise from any
      // xpromoNotifs block inside the quest data parsed above.
      if(rawDataxpromo == null || rawDataxpromo.equals("")){
        this.setUpXpromoNotifInformation(dailyQuestData);
      }else{
        JSONObject xpromoNotifData = new JSONObject(rawDataxpromo);
        this.setUpXpromoNotifInformation(xpromoNotifData);
      }

    } catch (Exception e) {
      // Any parse or storage failure ends the load here, after the fields already read have been
      // updated.
      PSPNGameSpecific.logException(e);
      Log.i("DTC", "No data for quest yet.");
      return false;
    }

    return true;
  }

  public static void saveNotifData(int dailyQuestUnlockTime, boolean shouldShowDailyQuestNotif, boolean isDailyQuestCompleted)
  {
    try {
      JSONObject object = new JSONObject();

      object.put("shouldShowDailyQuestNotif", shouldShowDailyQuestNotif);
      object.put("isDailyQuestCompleted", isDailyQuestCompleted);
      // The keys match the ones load reads, so the next get picks these values up.
      object.put("dailyQuestUnlockTime", dailyQuestUnlockTime);

      PSPNGameSpecific.saveToLocalStorage("notif_wc_quests.json", object.toString());
    } catch (Exception e) {
      PSPNGameSpecific.logException(e);
    }
  }

  public static void saveXpromoNotifData(String notifInformation)
  {
    try {
      // Parsing before saving means text that is not a JSON object is logged and nothing is
      // written.
      JSONObject xpromoNotifObject = new JSONObject(notifInformation);
      PSPNGameSpecific.saveToLocalStorage("come_back_notif_wc_quests.json", xpromoNotifObject.toString());
    } catch (Exception e) {
      PSPNGameSpecific.logException(e);
    }
  }
  
  public static void setContext(Context context)
  {
    Quests.context = context;
  }


  public long getDailyQuestUnlockTime()
  {
    return dailyQuestUnlockTime;
  }

  public boolean getIsDailyQuestCompleted()
  {
    return isDailyQuestCompleted;
  }

  public double getNotifRewardForType(int index)
  {
    return index < xpromoNotifRewards.size() ? xpromoNotifRewards.get(index) : 0;
  }

  public int getNotifRewardType(int index)
  {
    return index < xpromoNotifRewardType.size() ? xpromoNotifRewardType.get(index) : 0;
  }

  public String getNotifStringForType(int index)
  {
    return index < xpromoNotifStrings.size() ? xpromoNotifStrings.get(index) : "";
  }

  public boolean getShouldObeyGlobalNotifCap()
  {
    return shouldObeyGlobalNotifCap;
  }

  public boolean getShouldShowDailyQuestNotif()
  {
    return shouldShowDailyQuestNotif;
  }

  public JSONArray getXpromoNotifAlarmsInformation()
  {
    return xpromoNotifAlarmsInformation;
  }

  public int getXpromoNotifCap()
  {
    return xpromoNotifCap;
  }

  public boolean isShouldSetXpromoAlarm()
  {
    return shouldSetXpromoAlarm;
  }

  /**
   * Only fields whose keys are present under xpromoNotifs change. Any exception from a wrongly
   * typed value is swallowed, so fields set earlier in this call stay updated and later ones are
   * left untouched.
   */
  public void setUpXpromoNotifInformation(JSONObject notifInformationObject){
    try {
      if (!notifInformationObject.isNull("xpromoNotifs")) {
        xpromoNotifInformation = notifInformationObject.getJSONObject("xpromoNotifs");

        if(!xpromoNotifInformation.isNull("xpromoNotfInformation")){
          xpromoNotifAlarmsInformation = xpromoNotifInformation.getJSONArray("xpromoNotfInformation");
        }

        if(!xpromoNotifInformation.isNull("xpromoNotifCap")){
          xpromoNotifCap = xpromoNotifInformation.getInt("xpromoNotifCap");
        }

        if(!xpromoNotifInformation.isNull("globalNotifCap")){
          Object obj = xpromoNotifInformation.get("globalNotifCap");

          Boolean shouldObeyGlobalCap = false;

          try {
            // A whole number such as 1 parses to Integer and counts as true only when equal to 1,
            // so 0 or 2 give false. A JSON boolean is used as is. Anything else, such as 1.0 or
            // "1", is logged and treated as false.
            if (obj instanceof Integer){
              shouldObeyGlobalCap = xpromoNotifInformation.getInt("globalNotifCap") == 1;
            }else if(obj instanceof  Boolean) {
              shouldObeyGlobalCap = xpromoNotifInformation.getBoolean("globalNotifCap");
            }else{
              // Not a valid instance
              throw new Exception("XpromoNotifs globalNotifCap exception " + obj.toString());
            }
          }catch (Exception ex){
            PSPNGameSpecific.logException(ex);
            shouldObeyGlobalCap = false;
          }

          shouldObeyGlobalNotifCap = shouldObeyGlobalCap;
        }

        if(!xpromoNotifInformation.isNull("shouldSetXpromoAlarm")){
          shouldSetXpromoAlarm = xpromoNotifInformation.getBoolean("shouldSetXpromoAlarm");
        }

        if(!xpromoNotifInformation.isNull("notifString")){
          JSONArray notifStringArray = xpromoNotifInformation.getJSONArray("notifString");
          // Cleared only after the array is read, so a present but non-array value throws before
          // clearing and the old strings are kept; the reward lists below follow the same order.
          xpromoNotifStrings.clear();

          for (int i=0; i< notifStringArray.length(); i++){
            xpromoNotifStrings.add(notifStringArray.getString(i));
          }
        }

        if(!xpromoNotifInformation.isNull("notifRewards")){
          JSONArray notifRewardsArray = xpromoNotifInformation.getJSONArray("notifRewards");
          xpromoNotifRewards.clear();

          for (int i=0; i< notifRewardsArray.length(); i++){
            xpromoNotifRewards.add(notifRewardsArray.getDouble(i));
          }
        }

        if(!xpromoNotifInformation.isNull("notifRewardType")){
          JSONArray notifRewardsTypeArray = xpromoNotifInformation.getJSONArray("notifRewardType");
          xpromoNotifRewardType.clear();

          for (int i=0; i< notifRewardsTypeArray.length(); i++){
            xpromoNotifRewardType.add(notifRewardsTypeArray.getInt(i));
          }
        }
      }
    }catch (Exception ex){

    }
  }
}
