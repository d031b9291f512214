/*
 * Checks in the background whether a host is reachable and stores the result in the shared
 * Util.isPingWorking flag. The static checkInProgress flag allows only one check at a time. A task
 * started while another is running skips the lookup and returns false. It leaves the flag alone,
 * so the running task is the one that clears it.
 */
package in.crossy.daily_crossword;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

class CheckHostAvailability extends AsyncTask<String, Void, Boolean>{
	private static boolean checkInProgress = false;
	private boolean continueWithCheck = true;
	@Override
    protected void onPreExecute() {
		if(checkInProgress)
			continueWithCheck = false;
		checkInProgress = true;
    }
	@Override
	protected Boolean doInBackground(String... params) {
		
		if(continueWithCheck == false)
			return false;
		
		String host  = params[0];
		
		try {
			InetAddress address = InetAddress.getByName(host);
			// Waits up to 4000 ms. A failed lookup or any exception records false.
			Util.isPingWorking = address.isReachable(4000);
	    } catch (Exception e1) {
	    	Util.isPingWorking = false;
	    	Log.i("DTC", "Exception in online status");
	    }
	
		return Util.isPingWorking;
		
	}
	@Override
	protected void onPostExecute(final Boolean isPingWorking) {
		if(continueWithCheck)
			checkInProgress = false;
	}
}
