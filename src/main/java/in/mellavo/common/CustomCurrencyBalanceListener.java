/*
 * Handles Tapjoy currency balance replies: a success passes the total amount to
 * Ads.updateTapjoyCash, while a failure is only logged.
 */
package in.mellavo.common;

import android.util.Log;

import com.tapjoy.TJGetCurrencyBalanceListener;

class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener {
    @Override
    public void onGetCurrencyBalanceResponse(String s, int i) {
        Log.i("DTC", "callback currency");
        Log.i("DTC", "received " + s + " total amount = " + i);
        Ads.updateTapjoyCash(i);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String s) {
        Log.i("DTC", "error " + s);
    }

}
