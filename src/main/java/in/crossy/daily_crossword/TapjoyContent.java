/*
 * Keeps one Tapjoy placement wrapper per content name in a static map. get creates and requests
 * the placement on first use and returns the cached wrapper afterwards. The placement listener
 * checks the currency balance after a successful request and on a reward request. On dismiss it
 * requests new content and checks the balance again.
 */
package in.crossy.daily_crossword;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;

public class TapjoyContent {
    /**
     * Created lazily in get and never cleared. Keys are content names.
     */
    static HashMap<String, TapjoyContent> contentMap;
    TJPlacement placement;
    String key;

    private TapjoyContent() {

    }

    public void showContent() {
        Log.d("DTC","showing tapjoy content");
        placement.showContent();
    }

    public static TapjoyContent get(Context context, String contentName) {
        if(contentMap == null) {
            contentMap = new HashMap<String, TapjoyContent>();
        }
        // The constructor already requests content. requestContent then asks again only if
        // isContentAvailable is false.
        if (!contentMap.containsKey(contentName)) {
            TapjoyContent tjContent = new TapjoyContent(context, contentName);
            contentMap.put(contentName, tjContent);
            tjContent.key = contentName;
            tjContent.requestContent();
        }

        // A name seen before returns the cached wrapper without a new request.
        return contentMap.get(contentName);
    }

    public void requestContent() {
        if(!placement.isContentAvailable()) {
            placement.requestContent();
        }
    }

    public boolean isContentReady() {
        return placement.isContentReady();
    }

    public static void checkTapjoyCash() {
        // Balance in Virtual Currency
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }

    /**
     * The listener reads this instance's placement field. It is assigned before requestContent
     * runs, so it is set by the time the callbacks fire.
     */
    private TapjoyContent(Context context, String contentName) {
        TJPlacementListener placementListener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                Log.d("DTC","content available succesfull");
                checkTapjoyCash();
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                Log.d("DTC","no content available - failure");
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                Log.d("DTC","Tapjoy content ready ");
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {

            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                // Requesting again after dismissal readies the next showing. Failures are logged
                // to Crashlytics.
                try {
                    placement.requestContent();
                    Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
                } catch(Exception e){
                    Crashlytics.logException(e);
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

            }
        };
        placement = new TJPlacement(context, contentName, placementListener);
        placement.requestContent();
    }
}
