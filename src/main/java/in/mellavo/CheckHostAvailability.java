/*
 * Runs a single reachability probe of a host off the main thread and stores the outcome in the
 * shared Util.isPingWorking flag. A static in-progress flag keeps overlapping tasks from probing
 * at the same time.
 */
package in.mellavo;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

class CheckHostAvailability extends AsyncTask<String, Void, Boolean> {
  private boolean continueWithCheck = true;
  private static boolean checkInProgress = false;

  @Override
  protected Boolean doInBackground(String... params) {
    if (!continueWithCheck) return false;
    String host = params[0];
    try {
      Util.isPingWorking = InetAddress.getByName(host).isReachable(4000);
      return Util.isPingWorking;

    } catch (Exception e) {
      Util.isPingWorking = false;
      Log.i("DTC", "Exception in online status");
      return Util.isPingWorking;
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (continueWithCheck) checkInProgress = false;
  }

  @Override
  protected void onPreExecute() {
    // onPreExecute runs before doInBackground. A task started while another is running skips the
    // probe, returns false and leaves Util.isPingWorking unchanged.
    if (checkInProgress) continueWithCheck = false;
    checkInProgress = true;
  }
}
