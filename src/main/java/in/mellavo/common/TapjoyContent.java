/*
 * Keeps one Tapjoy placement per key in a static map, building it and requesting its content the
 * first time get looks up that key. Listener callbacks tie the placement to the currency balance:
 * a successful request, a reward request and a dismissal each ask Tapjoy for the balance, which
 * CustomCurrencyBalanceListener forwards to Ads. Dismissal also requests fresh content, so the
 * next show has something ready.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;

public class TapjoyContent {
    TJPlacement placement;
    String key;
    static HashMap<String, TapjoyContent> contentMap;

    private TapjoyContent() {

    }

    public static void checkTapjoyCash() {
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }

    /**
     * A repeated key returns the cached instance and triggers no further request.
     */
    public static TapjoyContent get(Context context, String key) {
        if (contentMap == null) {
            contentMap = new HashMap<String, TapjoyContent>();
        }

        if (!contentMap.containsKey(key)) {
            TapjoyContent content = new TapjoyContent(context, key);
            contentMap.put(key, content);
            content.key = key;
            // The constructor already requested content, so this call only requests again if
            // content is not yet available.
            content.requestContent();
        }
        return contentMap.get(key);
    }

    public boolean isContentReady() {
        return placement.isContentReady();
    }

    public void requestContent() {
        if (!placement.isContentAvailable()) {
            placement.requestContent();
        }
    }

    public void showContent() {
        Log.d("DTC", "showing tapjoy content");
        placement.showContent();
    }

    private TapjoyContent(Context context, String placementName) {
        // The listener reads the placement field, which is assigned just below once the listener
        // exists.
        TJPlacementListener placementListener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                Log.d("DTC", "content available succesfull");
                checkTapjoyCash();
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                Log.d("DTC", "no content available - failure");
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                Log.d("DTC", "Tapjoy content ready ");
            }


            @Override
            public void onContentShow(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                try {
                    // Requests the next ad after dismissal and refreshes the balance. Any
                    // exception is reported to Analytics rather than thrown into the Tapjoy
                    // callback.
                    placement.requestContent();
                    Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                checkTapjoyCash();
            }

            @Override
            public void onClick(TJPlacement tjPlacement) {
                Log.i("DTC", "Tapjoy element clicked");
            }
        };
        placement = new TJPlacement(context, placementName, placementListener);
        placement.requestContent();
    }
}
