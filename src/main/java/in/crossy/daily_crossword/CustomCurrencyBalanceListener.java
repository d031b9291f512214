/*
 * Receives the result of a Tapjoy currency balance request. On success the total balance goes to
 * Ads.updateTapjoyCash; on failure only the error text is logged.
 */
package in.crossy.daily_crossword;

import android.util.Log;

import com.tapjoy.TJGetCurrencyBalanceListener;

class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener {

    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
    	Log.i("DTC", "callback currency");
        Log.i("DTC", "received " + currencyName + " total amount = " + balance);
        Ads.updateTapjoyCash(balance);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String error) {
        Log.i("DTC", "error " + error);
    }

}
